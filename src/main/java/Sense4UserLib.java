/*
 * Binds the Sense4User native library through JNA with five functions: S4Enum, S4Open, S4Close,
 * S4Control and S4Execute, each taking a Sense4_CONTEXT and returning an int status. Its Structure
 * classes and constants repeat Sense4Lib's with the same layouts and values, and it adds the
 * license codes S4_GET_LICENSE, S4_FREE_LICENSE and S4_MODIFY_TIMOUT. Sense4Demo calls S4Enum
 * twice, then S4Open, S4Control, S4Execute and S4Close, passing one context throughout.
 */
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

public interface Sense4UserLib  extends Library {
    /**
     * Loaded separately from Sense4Lib when this interface is first initialized. JNA throws
     * UnsatisfiedLinkError if the Sense4User library cannot be found.
     */
    Sense4UserLib instance = Native.loadLibrary("Sense4User",Sense4UserLib.class);

    @Structure.FieldOrder({"second", "minute", "hour", "day", "week", "month", "year"})
    class RTC_TIME_T extends Structure {
        public byte second;
        public byte minute;
        public byte hour;
        public byte day;
        public byte week;
        public byte month;
        public short year;
    }

    @Structure.FieldOrder({"EfID", "EfType", "EfSize"})
    class EFINFO extends Structure {
        public short EfID;
        public byte EfType;
        public short EfSize;
    }

    @Structure.FieldOrder({"wYear", "byMonth", "byDay"})
    class S4_MANUFACTURE_DATE extends Structure {
        public short wYear;
        public byte byMonth;
        public byte byDay;
    }

    @Structure.FieldOrder({"tm_sec", "tm_min", "tm_hour", "tm_mday", "tm_mon", "tm_year", "tm_wday", "tm_yday", "tm_isdst"})
    class TM extends Structure {
        public short tm_sec;
        public short tm_min;
        public short tm_hour;
        public short tm_mday;
        public short tm_mon;
        public short tm_year;
        public short tm_wday;
        public short tm_yday;
        public short tm_isdst;
    }
    /**
     * These nested classes are types distinct from Sense4Lib's despite identical layouts, so a
     * Sense4Lib.Sense4_CONTEXT cannot be passed here. The layout is 92 bytes, the number
     * Sense4Demo divides by.
     */
    @Structure.FieldOrder({"dwIndex", "dwVersion", "hLock", "reserve", "bAtr", "bID", "dwAtrLen"})
    class Sense4_CONTEXT extends Structure{

        public int dwIndex;
        public int dwVersion;
        public int hLock;

        public byte[] reserve = new byte[12];

        public byte[] bAtr = new byte[MAX_ATR_LEN];
        public byte[] bID = new byte[MAX_ID_LEN];

        public int dwAtrLen;
    }
    /**
     * Both arrays are 128 bytes, so the key takes 256 bytes with the modulus first.
     */
    @Structure.FieldOrder({"modulus", "exponent"})
    class S4_RSA_PUBLIC_KEY extends Structure{

        public byte[] modulus = new byte[S4_RSA_MODULUS_LEN];
        public byte[] exponent = new byte[S4_RSA_MODULUS_LEN];
    }

    @Structure.FieldOrder({"modulus", "publicExponent", "exponent", "prime", "primeExponent", "coefficient"})
    class S4_RSA_PRIVATE_KEY extends Structure{
        public byte[] modulus = new byte[S4_RSA_MODULUS_LEN];
        public byte[] publicExponent = new byte[S4_RSA_MODULUS_LEN];
        public byte[] exponent = new byte[S4_RSA_MODULUS_LEN];
        // prime and primeExponent each hold two 64-byte values back to back, while coefficient
        // holds one, for 704 bytes in all.
        public byte[] prime = new byte[2 * S4_RSA_PRIME_LEN];
        public byte[] primeExponent = new byte[2 * S4_RSA_PRIME_LEN];
        public byte[] coefficient = new byte[S4_RSA_PRIME_LEN];
    }

    @Structure.FieldOrder({"wModuleID", "wLicenseCount"})
    class S4MODULEINFO extends Structure{

        public short wModuleID;
        public short wLicenseCount;
    }

    /**
     * ModuleInfo is inline, 64 four-byte entries after two shorts, 260 bytes. dwModuleCount does
     * not change the array length.
     */
    @Structure.FieldOrder({"dwLicenseMode", "dwModuleCount", "ModuleInfo"})
    class S4NETCONFIG extends Structure{

        public short dwLicenseMode;
        public short dwModuleCount;
        public S4MODULEINFO[] ModuleInfo = new S4MODULEINFO[64];
    }

    /**
     * NetConfig is embedded by value after szAtr, for 4 + 8 + 260 = 272 bytes.
     */
    @Structure.FieldOrder({"dwS4CreateDirInfoSize", "szAtr", "NetConfig"})
    class S4CREATEDIRINFO extends Structure{

        public int dwS4CreateDirInfoSize;
        public byte[] szAtr = new byte[8];
        public S4NETCONFIG NetConfig;
    }

    @Structure.FieldOrder({"dwS4OpenInfoSize", "dwShareMode"})
    class S4OPENINFO extends Structure{

        public int dwS4OpenInfoSize;
        public int dwShareMode;
    }

    /**
     * JNA writes ctx to native memory before the call and reads it back after, so S4Open can
     * update the same context S4Enum filled.
     */
    int S4Open(Sense4_CONTEXT ctx);

    /**
     * Sense4Demo first passes a null ctx so the needed byte count is written to size, then calls
     * again with a context. Dividing size by 92 gives the number of contexts.
     */
    int S4Enum(Sense4_CONTEXT ctx,
               IntByReference size);

    int S4Close(Sense4_CONTEXT ctx);

    /**
     * Sense4Demo sends S4_GET_LICENSE with a two-byte device id, low byte first, a null outParam
     * and outLength 0.
     */
    int S4Control(Sense4_CONTEXT ctx,
                  int controlCode,
                  byte[] inParam,
                  int inLength,
                  byte[] outParam,
                  int outLength,
                  IntByReference outSize);

    /**
     * filename goes as a C string. Sense4Demo passes "0001" with nine input bytes and a nine-byte
     * output buffer, and dwOutSize is an int the library writes through.
     */
    int S4Execute(Sense4_CONTEXT ctx,
                  String filename,
                  byte[] pInData,
                  int InDataSize,
                  byte[] pOutData,
                  int OutDataSize,
                  IntByReference dwOutSize);


    int S4_LED_UP = 4;
    int S4_LED_DOWN = 8;
    int S4_LED_WINK = 0x28;

    /**
     * These values overlap the status codes below; 0x02 is also S4_INVALID_PARAMETER, so a
     * number's meaning depends on whether it is sent or returned.
     */
    int S4_GET_DEVICE_TYPE = 0x25;
    int S4_GET_SERIAL_NUMBER = 0x26; //序列号
    int S4_GET_VM_TYPE = 0x27;
    int S4_GET_DEVICE_USABLE_SPACE = 0x29;//可用空间大小
    int S4_SET_DEVICE_ID = 0x2A;
    int S4_RESET_DEVICE = 0x02;//复位设备
    int S4_DF_AVAILABLE_SPACE = 0x31;//DF可用空间
    int S4_EF_INFO = 0x32;
    int S4_SET_USB_MODE = 0x41;
    int S4_SET_HID_MODE = 0x42;
    int S4_GET_CUSTOMER_NAME = 0x2B;
    int S4_GET_MANUFACTURE_DATE = 0x2C;
    int S4_GET_CURRENT_TIME = 0x2D;
    int S4_SET_NET_CONFIG = 0x30;

    int S4_LOCAL_DEVICE = 0x00;
    int S4_MASTER_DEVICE = 0x01;
    int S4_SLAVE_DEVICE = 0x02;


    int S4_VM_51 = 0x00;//普通存储器
    int S4_VM_251_BINARY =0x01;//虚拟机卡
    int S4_VM_251_SOURCE = 0x02;//虚拟机卡带源码


    int S4_MODULE_MODE = 0;
    int S4_IP_MODE = 1;

    int S4_USER_PIN = 0xA1;
    int S4_DEV_PIN = 0xA2;
    int S4_AUTHEN_PIN = 0xA3;


    int S4_RSA_PUBLIC_FILE = 0x06;
    int S4_RSA_PRIVATE_FILE = 0x07;
    int S4_EXE_FILE = 0x08;
    int S4_DATA_FILE = 0x09;
    int S4_XA_EXE_FILE = 0x0B;

    int S4_CREATE_NEW = 0xA5;
    int S4_UPDATE_FILE = 0xA6;
    int S4_KEY_GEN_RSA_FILE = 0xA7;//产生秘钥文件
    int S4_SET_LICENCES = 0xA8;

    int S4_CREATE_ROOT_DIR = 0xAB;
    int S4_CREATE_SUB_DIR = 0xAC;
    int S4_CREATE_MODULE = 0xAD;

    /**
     * S4_FILE_READ_WRITE is 0, the absence of bits, and the other two are the separate bits 0x100
     * and 0x2000.
     */
    int S4_FILE_READ_WRITE = 0;
    int S4_FILE_EXECUTE_ONLY = 1 << 8;
    int S4_CREATE_PEDDING_FILE = 1 << 13;

    /**
     * Sense4Demo passes S4_GET_LICENSE as S4Control's controlCode. 0x20 is also
     * S4_DEVICE_TYPE_MISMATCH, so only where a value appears tells a code from a status.
     */
    int S4_GET_LICENSE = 0x20;
    int S4_FREE_LICENSE = 0x21;
    int S4_MODIFY_TIMOUT = 0x22;

    int S4_VM_EXE = 0;
    int S4_XA_EXE = 1;

    /**
     * Sense4Demo treats any nonzero return as failure and prints it as eight hex digits, so 0x6A82
     * shows as 00006a82.
     */
    int S4_SUCCESS = 0;

    int S4_UNPOWERED = 0x01;                                //不带电
    int S4_INVALID_PARAMETER = 0x02;                        //无效参数
    int S4_COMM_ERROR = 0x03;                                //与设备通讯出错
    int S4_PROTOCOL_ERROR  = 0x04;                              //返回了非法的指令
    int S4_DEVICE_BUSY = 0x05;                                  //设备忙
    int S4_KEY_REMOVED = 0x06;                              //key已经被拔出
    int S4_INSUFFICIENT_BUFFER = 0x11;                      //缓冲空间不足
    int S4_NO_LIST = 0x12;                                  //无序列号
    int S4_GENERAL_ERROR = 0x13;                            //一般错误
    int S4_UNSUPPORTED = 0x14;                              //不支持
    int S4_DEVICE_TYPE_MISMATCH = 0x20;                     //设备类型不匹配
    int S4_FILE_SIZE_CROSS_7FFF = 0x21;                     //文件大小超出0x7fff
    int S4_CURRENT_DF_ISNOT_MF = 0x201;                     //当前目录不是根目录
    int S4_INVAILABLE_MODULE_DF = 0x202;                    //模块下没有余量
    int S4_FILE_SIZE_TOO_LARGE = 0x203;                     //文件过大
    int S4_DF_SIZE = 0x204;                                 //标识的大小与实际不符
    //比国卡极有可能返回的状态字
    int S4_DEVICE_UNSUPPORTED = 0x6A81;                     //不支持，可能是芯片不支持

    int S4_FILE_NOT_FOUND = 0x6A82;
    int S4_INSUFFICIENT_SECU_STATE = 0x6982;                //安全状态不满足
    int S4_DIRECTORY_EXIST = 0x6901;                        //目录已存在
    int S4_FILE_EXIST = 0x6A80;                             //文件已存在
    int S4_INSUFFICIENT_SPACE = 0x6A84;                     //空间不足
    int S4_OFFSET_BEYOND = 0x6B00;                          //偏移量超过文件边界
    int S4_PIN_BLOCK = 0x6983;                              //锁死PIN
    int S4_FILE_TYPE_MISMATCH = 0x6981;                     //文件类型不匹配
    int S4_CRYPTO_KEY_NOT_FOUND = 0x9403;                   //未找到密钥
    int S4_APPLICATION_TEMP_BLOCK = 0x6985;                 //一次性文件只能写一次
    int S4_APPLICATION_PERM_BLOCK = 0x9303;                 //固定文件只能写一次
    int S4_DATA_BUFFER_LENGTH_ERROR = 0x6700;               //数据长度超过128字节 


    /**
     * Each is a single bit, bits 16 through 21, above the 16-bit status words.
     */
    int S4_CODE_RANGE = 0x10000;
    int S4_CODE_RESERVED_INST = 0x20000;
    int S4_CODE_RAM_RANGE = 0x40000;
    int S4_CODE_BIT_RANGE = 0x80000;
    int S4_CODE_SFR_RANGE = 0x100000;
    int S4_CODE_XRAM_RANGE = 0x200000;
    /**
     * 0xFFFFFFFF is -1 as a Java int and prints as ffffffff with %08x.
     */
    int S4_ERROR_UNKNOWN = 0xFFFFFFFF;

    int S4WF_INVALID_S4CONTEXT = 0x101;
    int S4WF_INVALID_FILE_ID = 0x102;
    int S4WF_INVALID_PC_FILE = 0x103;
    int S4WF_INVALID_FLAGS = 0x104;
    int S4WF_INVALID_FILE_SIZE = 0x105;
    int S4WF_INVALID_FILE_TYPE = 0x106;
    int S4_HEX_FILE = 0x0A;
    int S4_XA_HEX_FILE = 0x0C;


    /**
     * These fix the bAtr and bID lengths and so the 92-byte context layout.
     */
    int MAX_ATR_LEN = 56;
    int MAX_ID_LEN = 8;

    /**
     * Primes are half the 128-byte modulus, and the RSA structures size their arrays from these.
     */
    int S4_RSA_MODULUS_LEN = 128;
    int S4_RSA_PRIME_LEN = 64;


    /**
     * All five share the high half 0x0002 and differ only in the low half.
     */
    int Sense4_CARD_TYPE_V2_00    = 0x00020000;
    int Sense4_CARD_TYPE_V2_01    = 0x00020001;
    int Sense4_CARD_TYPE_V2_02    = 0x00020002;
    int Sense4_CARD_TYPE_V2_05    = 0x00020005;
    int Sense4_CARD_TYPE_V2_30    = 0x00020300;
}
