/*
 * Checks that the structure classes of both library interfaces have the native byte sizes the key
 * expects. Both arrays must list the classes in the same fixed order as the sizes array. The check
 * also writes EFINFO's EfSize field and reads the raw memory back to confirm that the field sits
 * at byte offset 4.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.jna.Structure;
import org.junit.jupiter.api.Test;

public class StructureSizeTest {
    static void assertSizes(Structure[] structures) {
        // The sizes follow the class order used in the test below: context 92, RTC_TIME_T 8,
        // EFINFO 6, and so on.
        int[] sizes = {92, 8, 6, 4, 18, 256, 704, 4, 260, 272, 8};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], structures[i].size(), structures[i].getClass().getName());
        }
        // Index 2 is EFINFO in both arrays. writeField puts the value into native memory, where
        // getShort(4) reads it back.
        structures[2].writeField("EfSize", (short) 0x1234);
        assertEquals(0x1234, structures[2].getPointer().getShort(4));
    }

    @Test
    void nativeLayoutsMatchTheKeysInBothInterfaces() {
        assertSizes(new Structure[] {new Sense4Lib.Sense4_CONTEXT(), new Sense4Lib.RTC_TIME_T(),
            new Sense4Lib.EFINFO(), new Sense4Lib.S4_MANUFACTURE_DATE(), new Sense4Lib.TM(),
            new Sense4Lib.S4_RSA_PUBLIC_KEY(), new Sense4Lib.S4_RSA_PRIVATE_KEY(), new Sense4Lib.S4MODULEINFO(),
            new Sense4Lib.S4NETCONFIG(), new Sense4Lib.S4CREATEDIRINFO(), new Sense4Lib.S4OPENINFO()});
        assertSizes(new Structure[] {new Sense4UserLib.Sense4_CONTEXT(), new Sense4UserLib.RTC_TIME_T(),
            new Sense4UserLib.EFINFO(), new Sense4UserLib.S4_MANUFACTURE_DATE(), new Sense4UserLib.TM(),
            new Sense4UserLib.S4_RSA_PUBLIC_KEY(), new Sense4UserLib.S4_RSA_PRIVATE_KEY(), new Sense4UserLib.S4MODULEINFO(),
            new Sense4UserLib.S4NETCONFIG(), new Sense4UserLib.S4CREATEDIRINFO(), new Sense4UserLib.S4OPENINFO()});
    }
}
