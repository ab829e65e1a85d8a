/*
 * Runs a developer-side key setup once through the library: startup, enumerate, open, verify the
 * developer PIN, create the root directory, write executable file "0001", execute it on four
 * bytes, print the result, then close and clean up. Each step prints its return code in hex, but a
 * failure does not stop the later steps. All device calls share the first enumerated context,
 * ctx[0]. The one IntByReference size first carries the enumeration byte count and is then reused
 * as the length argument of the write and execute calls.
 */
import com.sun.jna.ptr.IntByReference;

/**
 * The developer side's example: prepares a key for Sense4Demo by creating its root directory and
 * writing program 0001 onto it, then executes that program once.
 */
public class Sense4LibExample {
    public static void main(String[] args)	{
        Sense4Lib	instance = Sense4Lib.instance;
        Sense4Lib.Sense4_CONTEXT[] ctx;
        IntByReference size = new IntByReference(0);
        int ret = instance.S4Startup();
        if (ret != 0) {
            System.out.printf("startup failed! 0x%08x\n", ret);
        } else
            System.out.println("startup successed! ");
        // Called with a null context first so that size receives the byte count that enumeration
        // needs. Dividing by 92, the native size of one Sense4_CONTEXT, gives the number of
        // devices; for example 184 bytes gives two contexts.
        instance.S4Enum(null,size);
        ctx = new Sense4Lib.Sense4_CONTEXT[size.getValue()/92];
        for(int i = 0; i < size.getValue()/92;i++) {
            ctx[i] = new Sense4Lib.Sense4_CONTEXT();
        }
        // The array's first element is passed with the byte count from the first call, so
        // enumeration fills the contexts from there on.
        ret = instance.S4Enum(ctx[0],size);
        if (ret != 0) {
            System.out.printf("enum device failed! 0x%08x\n", ret);
        } else
            System.out.println("enum device successed! ");
        ret = instance.S4Open(ctx[0]);
        if (ret != 0) {
            System.out.printf("open device failed! 0x%08x\n", ret);
        } else
            System.out.println("open device successed! ");
        // The stand-in key's default developer PIN.
        byte[] devPin = "22222222".getBytes();
        ret = instance.S4VerifyPin(ctx[0], devPin, Sense4Lib.S4_DEV_PIN, devPin.length);
        if (ret != 0) {
            System.out.printf("verify developer pin failed! 0x%08x\n", ret);
        } else
            System.out.println("verify developer pin successed! ");
        // The root gets 0x1000 bytes of room, and later files take their size out of this room.
        ret = instance.S4CreateDir(ctx[0], "\\", 0x1000, Sense4Lib.S4_CREATE_ROOT_DIR);
        if (ret != 0) {
            System.out.printf("create root directory failed! 0x%08x\n", ret);
        } else
            System.out.println("create root directory successed! ");
        // Stands for a compiled key program: the stand-in key runs any executable file by giving its
        // input back as its output.
        byte[] program = new byte[16];
        // This creates a new 16-byte executable file at offset 0. The size argument is overwritten
        // here, since the enumeration count is no longer needed.
        ret = instance.S4WriteFile(ctx[0], "0001", 0, program, program.length, Sense4Lib.S4_CREATE_NEW,
                size, Sense4Lib.S4_EXE_FILE, (byte) 0);
        if (ret != 0) {
            System.out.printf("write program failed! 0x%08x\n", ret);
        } else
            System.out.println("write program successed! ");
        // The output buffer is as long as the input because the key gives the input back; the
        // tests expect "01 02 03 04".
        byte[] bInValue = {0x01, 0x02, 0x03, 0x04}, bOutParam = new byte[bInValue.length];
        ret = instance.S4Execute(ctx[0], "0001", bInValue, bInValue.length, bOutParam, bOutParam.length, size);
        if (ret != 0) {
            System.out.printf("execute device failed! 0x%08x\n", ret);
        } else
            System.out.println("execute device successed! ");
        // Each returned byte is printed as two hex digits followed by a space.
        for(int i = 0; i < bOutParam.length;i++)
        {
            System.out.printf("%02x ", bOutParam[i]);
        }
        System.out.println();
        // The context is closed before S4Cleanup ends the library session.
        instance.S4Close(ctx[0]);
        instance.S4Cleanup();
    }
}
