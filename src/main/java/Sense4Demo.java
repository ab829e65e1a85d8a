/*
 * Finds attached devices through the Sense4User native library and opens the first one. It then
 * asks that device for a license, runs the device file "0001" on nine sample bytes, prints the
 * input and output in hex, and closes the device. Each step prints its status, but no failure
 * stops the run, so later calls go ahead even after an earlier one fails.
 */
import com.sun.jna.ptr.IntByReference;

public class Sense4Demo {
    public static void main(String[] args)	{
        Sense4UserLib	instance = Sense4UserLib.instance;
        Sense4UserLib.Sense4_CONTEXT[] ctx;
        IntByReference size;
        size = new IntByReference(0);
        // First call only queries the buffer size needed for all contexts
        int  status = instance.S4Enum(null,size);
        // 92 is the byte size of Sense4_CONTEXT: three ints (12), reserve (12), bAtr (56), bID (8)
        // and dwAtrLen (4). A reported size of 184 therefore gives two contexts. If the first call
        // reports 0, the array is empty and ctx[0] below throws ArrayIndexOutOfBoundsException.
        ctx = new Sense4UserLib.Sense4_CONTEXT[size.getValue()/92];
        for(int i = 0; i < size.getValue()/92;i++) {
            ctx[i] = new Sense4UserLib.Sense4_CONTEXT();
        }
        // JNA writes ctx[0] to native memory before the call and reads it back after, so the
        // enumerated values land in ctx[0]. Every later call reuses that first context.
        status = instance.S4Enum(ctx[0],size);
        if (status != 0) {
            System.out.printf("enum device failed! 0x%08x\n", status);       }
        else
            System.out.println("enum device successed! ");
        int ret;
        ret = instance.S4Open(ctx[0]);
        if(ret != 0) {
            System.out.printf("open device failed! 0x%08x\n", ret);
        }
        else
            System.out.println("open device successed! ");
        int deviceId = 0x0000;
        byte[] bInParam = new byte[2],bInValue,bOutParam;
        // Splits the id low byte first, so an id of 0x1234 would give 0x34 then 0x12.
        bInParam[0] = (byte) (deviceId % 256);
        bInParam[1] = (byte) (deviceId / 256);
        ret = instance.S4Control(ctx[0],Sense4UserLib.S4_GET_LICENSE,bInParam,bInParam.length,null,0, size);
        if (ret != 0) {
            System.out.printf("get license failed! 0x%08x\n", ret);              }
        else
            System.out.println("get license successed! ");
        bInValue = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09};
        bOutParam = new byte[bInValue.length];
        // The output buffer is sized to the nine input bytes, and size is reused to receive the
        // count the library writes.
        ret = instance.S4Execute(ctx[0], "0001", bInValue, bInValue.length, bOutParam, bOutParam.length, size);
        if (ret != 0) {
            System.out.printf("execute device failed! 0x%08x\n", ret);
        } else
            System.out.println("execute device successed! ");

        System.out.println("输入数据：");
        for(int i = 0; i < bInValue.length;i++)
        {
            // For a byte argument, %02x prints the unsigned value, so -1 shows as ff.
            System.out.printf("%02x ", bInValue[i]);
        }
        System.out.println();
        System.out.println("执行结果：");
        for(int i = 0; i < bOutParam.length;i++)
        {
            System.out.printf("%02x ", bOutParam[i]);
        }
        System.out.println();
        instance.S4Close(ctx[0]);
    }
}
