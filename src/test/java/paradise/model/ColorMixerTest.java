package paradise.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ColorMixerTest {
    @Test
    void blendAveragesInLinearLightAndIsOpaque() {
        // A blend of black and white thread is lighter than the plain average of 128.
        assertEquals(0xFFBCBCBC, ColorMixer.INSTANCE.blendColors(0x00000000, 0x00FFFFFF));
        assertEquals(0xFF102030, ColorMixer.INSTANCE.blendColors(0xFF102030, 0x80102030));
    }
}
