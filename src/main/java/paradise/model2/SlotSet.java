/*
 * Holds five PackedData fields, each given its own new instance when a SlotSet is constructed, so
 * none starts out null.
 */
package paradise.model2;

import org.jetbrains.annotations.NotNull;

public final class SlotSet
{
    @NotNull
    private PackedData first = new PackedData();

    @NotNull
    private PackedData second = new PackedData();

    @NotNull
    private PackedData third = new PackedData();

    @NotNull
    private PackedData fourth = new PackedData();

    @NotNull
    private PackedData fifth = new PackedData();
}
