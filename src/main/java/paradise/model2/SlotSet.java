package paradise.model2;

import paradise.annotations.NotNull;

public final class SlotSet
{
    /**
     * All five slots start with the same PackedData arguments, so each slot is non-null from
     * construction.
     */
    @NotNull
    private PackedData first = new PackedData(0, null,  0 , 7 ,null);

    @NotNull
    private PackedData second = new PackedData(0, null,  0 , 7 ,null);

    @NotNull
    private PackedData third = new PackedData(0, null,  0 , 7 ,null);

    @NotNull
    private PackedData fourth = new PackedData(0, null,  0 , 7 ,null);

    @NotNull
    private PackedData fifth = new PackedData(0, null,  0 , 7 ,null);
}
