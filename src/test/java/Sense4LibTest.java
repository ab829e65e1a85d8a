/*
 * Exercises the library against a key that is wiped and enumerated into one context before each
 * test; opening the key is left to each test. The helpers wrap common call sequences. openWithRoot
 * opens the key, verifies the PIN and creates the root; control, write and efInfo assert return
 * codes and decode answers. The tests cover context lifetime, device queries, PIN state, directory
 * room accounting, file writes and execution.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.sun.jna.ptr.IntByReference;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class Sense4LibTest {
    static final Sense4Lib lib = Sense4Lib.instance;
    static final byte[] DEV_PIN = "22222222".getBytes();
    final Sense4Lib.Sense4_CONTEXT ctx = new Sense4Lib.Sense4_CONTEXT();
    /**
     * 92 bytes is room for exactly one context at enumeration. After that the same reference
     * serves as the output length of later calls.
     */
    final IntByReference size = new IntByReference(92);

    @BeforeEach
    void enumerateFreshKey() throws IOException {
        Sense4DemoTest.freshKey();
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Enum(ctx, size));
    }

    /** Opens the key, verifies the developer PIN and creates a root directory of 0x100 bytes. */
    void openWithRoot() {
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Open(ctx));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4VerifyPin(ctx, DEV_PIN, Sense4Lib.S4_DEV_PIN, DEV_PIN.length));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4CreateDir(ctx, "\\", 0x100, Sense4Lib.S4_CREATE_ROOT_DIR));
    }

    /**
     * A null input is sent with length 0. The output buffer is returned even when the expected
     * code is an error, so callers can ignore it.
     */
    byte[] control(int code, byte[] in, int outLength, int expected) {
        byte[] out = new byte[outLength];
        assertEquals(expected, lib.S4Control(ctx, code, in, in == null ? 0 : in.length, out, out.length, size));
        return out;
    }

    int write(String file, int offset, byte[] data, int flags, int type) {
        return lib.S4WriteFile(ctx, file, offset, data, data.length, flags, size, type, (byte) 0);
    }

    Sense4Lib.EFINFO efInfo(int fileId) {
        Sense4Lib.EFINFO info = new Sense4Lib.EFINFO();
        // The file id is split into low and high bytes. For example 0x0002 becomes {2, 0}.
        byte[] out = control(Sense4Lib.S4_EF_INFO, new byte[] {(byte) (fileId % 256), (byte) (fileId / 256)},
                info.size(), Sense4Lib.S4_SUCCESS);
        // The raw answer is copied into the structure's native memory, then read() fills the Java
        // fields from it.
        info.getPointer().write(0, out, 0, out.length);
        info.read();
        return info;
    }

    @Test
    void openExChecksItsInfoSizeAndCloseEndsTheContext() {
        Sense4Lib.S4OPENINFO info = new Sense4Lib.S4OPENINFO();
        // A declared size of 4 is smaller than the structure, so the call is rejected. It is
        // accepted once the real size is given.
        info.dwS4OpenInfoSize = 4;
        assertEquals(Sense4Lib.S4_INVALID_PARAMETER, lib.S4OpenEx(ctx, info));
        info.dwS4OpenInfoSize = info.size();
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Startup());
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4OpenEx(ctx, info));
        control(Sense4Lib.S4_LED_WINK, null, 0, Sense4Lib.S4_SUCCESS);
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Close(ctx));
        // After S4Close, a call on the same context fails with an invalid parameter, so a closed
        // context cannot be reused.
        control(Sense4Lib.S4_LED_UP, null, 0, Sense4Lib.S4_INVALID_PARAMETER);
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Cleanup());
    }

    @Test
    void controlAnswersDeviceQueries() {
        lib.S4Open(ctx);
        // The serial number equals the 8-byte id that enumeration put in the context.
        assertArrayEquals(ctx.bID, control(Sense4Lib.S4_GET_SERIAL_NUMBER, null, 8, Sense4Lib.S4_SUCCESS));
        assertEquals(Sense4Lib.S4_LOCAL_DEVICE, control(Sense4Lib.S4_GET_DEVICE_TYPE, null, 1, Sense4Lib.S4_SUCCESS)[0]);
        Sense4Lib.RTC_TIME_T time = new Sense4Lib.RTC_TIME_T();
        byte[] out = control(Sense4Lib.S4_GET_CURRENT_TIME, null, time.size(), Sense4Lib.S4_SUCCESS);
        time.getPointer().write(0, out, 0, out.length);
        time.read();
        assertEquals(Year.now().getValue(), time.year);
        // A 7-byte buffer is one byte short of the 8-byte serial number.
        control(Sense4Lib.S4_GET_SERIAL_NUMBER, null, 7, Sense4Lib.S4_INSUFFICIENT_BUFFER);
        control(Sense4Lib.S4_GET_VM_TYPE, null, 8, Sense4Lib.S4_UNSUPPORTED);
        control(0x20, new byte[2], 0, Sense4Lib.S4_INVAILABLE_MODULE_DF); // the licence server's refusal
    }

    @Test
    void pinsAreCheckedChangedAndForgottenOnReset() {
        lib.S4Open(ctx);
        byte[] newPin = "newdevpin".getBytes();
        // Creating the root fails with a security error before any PIN is verified.
        assertEquals(Sense4Lib.S4_INSUFFICIENT_SECU_STATE, lib.S4CreateDir(ctx, "\\", 0x100, Sense4Lib.S4_CREATE_ROOT_DIR));
        // This PIN differs from the developer PIN only in its last digit.
        assertEquals(Sense4Lib.S4_INSUFFICIENT_SECU_STATE, lib.S4VerifyPin(ctx, "22222223".getBytes(), Sense4Lib.S4_DEV_PIN, 8));
        // An unknown PIN type counts as a bad parameter, not as a security failure.
        assertEquals(Sense4Lib.S4_INVALID_PARAMETER, lib.S4VerifyPin(ctx, DEV_PIN, 0xA4, DEV_PIN.length));
        // The old PIN comes before the new one. Swapping them fails because "newdevpin" is not yet
        // the current PIN.
        assertEquals(Sense4Lib.S4_INSUFFICIENT_SECU_STATE,
                lib.S4ChangePin(ctx, newPin, newPin.length, DEV_PIN, DEV_PIN.length, Sense4Lib.S4_DEV_PIN));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4ChangePin(ctx, DEV_PIN, DEV_PIN.length, newPin, newPin.length, Sense4Lib.S4_DEV_PIN));
        // Once changed, the old PIN no longer verifies.
        assertEquals(Sense4Lib.S4_INSUFFICIENT_SECU_STATE, lib.S4VerifyPin(ctx, DEV_PIN, Sense4Lib.S4_DEV_PIN, DEV_PIN.length));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4VerifyPin(ctx, newPin, Sense4Lib.S4_DEV_PIN, newPin.length));
        // A reset drops the verified state, so creating the root needs the PIN again.
        control(Sense4Lib.S4_RESET_DEVICE, null, 0, Sense4Lib.S4_SUCCESS);
        assertEquals(Sense4Lib.S4_INSUFFICIENT_SECU_STATE, lib.S4CreateDir(ctx, "\\", 0x100, Sense4Lib.S4_CREATE_ROOT_DIR));
    }

    @Test
    void directoriesAreCreatedEnteredAndErasedWithinTheirRoom() {
        openWithRoot();
        assertEquals(Sense4Lib.S4_DIRECTORY_EXIST, lib.S4CreateDir(ctx, "\\", 0x100, Sense4Lib.S4_CREATE_ROOT_DIR));
        // The root has 0x100 bytes; this subdirectory takes 0x40, leaving 0xC0.
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4CreateDir(ctx, "1000", 0x40, Sense4Lib.S4_CREATE_SUB_DIR));
        // 0xC1 is one byte more than the 0xC0 left, while 0xC0 below fits exactly and leaves 0
        // free.
        assertEquals(Sense4Lib.S4_INSUFFICIENT_SPACE, lib.S4CreateDir(ctx, "2000", 0xC1, Sense4Lib.S4_CREATE_MODULE));
        Sense4Lib.S4CREATEDIRINFO info = new Sense4Lib.S4CREATEDIRINFO();
        info.dwS4CreateDirInfoSize = info.size();
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4CreateDirEx(ctx, "2000", 0xC0, Sense4Lib.S4_CREATE_MODULE, info));
        byte[] free = control(Sense4Lib.S4_DF_AVAILABLE_SPACE, null, 4, Sense4Lib.S4_SUCCESS);
        assertEquals(0, ByteBuffer.wrap(free).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4ChangeDir(ctx, "1000"));
        // "2000" is a sibling in the root, so it cannot be found from inside "1000".
        assertEquals(Sense4Lib.S4_FILE_NOT_FOUND, lib.S4ChangeDir(ctx, "2000"));
        free = control(Sense4Lib.S4_DF_AVAILABLE_SPACE, null, 4, Sense4Lib.S4_SUCCESS);
        // Inside "1000" the free space is its whole 0x40, because nothing has been created there.
        assertEquals(0x40, ByteBuffer.wrap(free).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4ChangeDir(ctx, "\\"));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4EraseDir(ctx, "1000"));
        assertEquals(Sense4Lib.S4_FILE_NOT_FOUND, lib.S4ChangeDir(ctx, "1000"));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4EraseDir(ctx, "\\"));
        assertEquals(Sense4Lib.S4_FILE_NOT_FOUND, lib.S4ChangeDir(ctx, "\\"));
    }

    @Test
    void filesAreWrittenWithinTheirSizeAndTheDirectorysRoom() throws IOException {
        openWithRoot();
        assertEquals(Sense4Lib.S4_SUCCESS, write("0002", 0, new byte[4], Sense4Lib.S4_CREATE_NEW, Sense4Lib.S4_DATA_FILE));
        assertEquals(Sense4Lib.S4_FILE_EXIST, write("0002", 0, new byte[4], Sense4Lib.S4_CREATE_NEW, Sense4Lib.S4_DATA_FILE));
        // Two bytes at offset 2 end at byte 4, the file's size. The next write at offset 3 would
        // end at 5 and is refused.
        assertEquals(Sense4Lib.S4_SUCCESS, write("0002", 2, new byte[2], Sense4Lib.S4_UPDATE_FILE, 0));
        assertEquals(Sense4Lib.S4_OFFSET_BEYOND, write("0002", 3, new byte[2], Sense4Lib.S4_UPDATE_FILE, 0));
        assertEquals(Sense4Lib.S4_FILE_NOT_FOUND, write("0003", 0, new byte[2], Sense4Lib.S4_UPDATE_FILE, 0));
        // The root has 0x100 bytes and file 0002 holds 4, so 0xFC bytes are left; 0xFD is one too
        // many.
        assertEquals(Sense4Lib.S4_INSUFFICIENT_SPACE, write("0003", 0, new byte[0xFD], Sense4Lib.S4_CREATE_NEW, Sense4Lib.S4_DATA_FILE));
        Sense4Lib.EFINFO info = efInfo(0x0002);
        assertEquals(Sense4Lib.S4_DATA_FILE, info.EfType);
        assertEquals(4, info.EfSize);

        Path source = Files.createTempFile("program", ".bin");
        Files.write(source, new byte[] {1, 2, 3});
        IntByReference dfSpace = new IntByReference();
        assertEquals(Sense4Lib.S4WF_INVALID_PC_FILE,
                lib.PS4WriteFile(ctx, "0003", source + ".missing", size, 0, 0x10, dfSpace));
        // Three bytes are copied from the host file into an executable file of 0x10 bytes. dfSpace
        // then holds 0x100 - 4 - 0x10 = 0xEC.
        assertEquals(Sense4Lib.S4_SUCCESS, lib.PS4WriteFile(ctx, "0003", source.toString(), size, 1, 0x10, dfSpace));
        assertEquals(3, size.getValue());
        assertEquals(0x100 - 4 - 0x10, dfSpace.getValue());
        info = efInfo(0x0003);
        assertEquals(Sense4Lib.S4_EXE_FILE, info.EfType);
        // The reported size is the 0x10 bytes allocated, not the 3 bytes copied.
        assertEquals(0x10, info.EfSize);
        Files.delete(source);
    }

    @Test
    void executeRunsOnlyExecutableFiles() {
        openWithRoot();
        byte[] in = {7, 8, 9}, out = new byte[3];
        // Execution fails while file 0001 does not exist yet.
        assertEquals(Sense4Lib.S4_FILE_NOT_FOUND, lib.S4Execute(ctx, "0001", in, in.length, out, out.length, size));
        assertEquals(Sense4Lib.S4_SUCCESS, write("0001", 0, new byte[8],
                Sense4Lib.S4_CREATE_NEW | Sense4Lib.S4_FILE_EXECUTE_ONLY, Sense4Lib.S4_EXE_FILE));
        assertEquals(Sense4Lib.S4_SUCCESS, write("0002", 0, new byte[8], Sense4Lib.S4_CREATE_NEW, Sense4Lib.S4_DATA_FILE));
        assertEquals(Sense4Lib.S4_FILE_TYPE_MISMATCH, lib.S4Execute(ctx, "0002", in, in.length, out, out.length, size));
        // A 2-byte output limit is smaller than the 3 bytes the program returns.
        assertEquals(Sense4Lib.S4_INSUFFICIENT_BUFFER, lib.S4Execute(ctx, "0001", in, in.length, out, 2, size));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Execute(ctx, "0001", in, in.length, out, out.length, size));
        // The program gives its input back, and size reports the 3 bytes returned.
        assertArrayEquals(in, out);
        assertEquals(3, size.getValue());
    }
}
