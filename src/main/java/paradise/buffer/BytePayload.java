package paradise.buffer;

import paradise.annotations.NotNull;

/**
 * Subclasses must return non-null header and trailer arrays, and callers must not pass a null
 * header.
 */
public abstract class BytePayload
{
    @NotNull
    public abstract byte[] getHeader();

    public abstract void setHeader(@NotNull byte[] header);

    @NotNull
    public abstract byte[] getTrailer();
}
