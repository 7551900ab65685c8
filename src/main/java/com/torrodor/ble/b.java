package com.torrodor.ble;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// Command templates. The field names are looked up by reflection in loadFromProperties,
// so each property key names a field and its value replaces that field's bytes.
public class b {

    /**
     * Every template begins with 0x05, 0xAF and is 3, 4 or 6 bytes long; matchesPrefix compares
     * replies against these leading bytes.
     */
    public static final byte [] a = new byte[] {0x05, (byte) 0xAF, 0x02, 0x00, 0x00, 0x00};
    public static final byte [] b = new byte[] {0x05, (byte) 0xAF, 0x03};
    public static final byte [] c = new byte[] {0x05, (byte) 0xAF, 0x04, 0x00, 0x00, 0x00};
    public static final byte [] d = new byte[] {0x05, (byte) 0xAF, 0x05};
    public static final byte [] e = new byte[] {0x05, (byte) 0xAF, 0x06, 0x00, 0x00, 0x00};
    public static final byte [] f = new byte[] {0x05, (byte) 0xAF, 0x0A, 0x00, 0x00, 0x00};
    public static final byte [] g = new byte[] {0x05, (byte) 0xAF, 0x0B};
    public static final byte [] h = new byte[] {0x05, (byte) 0xAF, 0x0D, 0x00, 0x00, 0x00};
    public static final byte [] i = new byte[] {0x05, (byte) 0xAF, 0x0E};
    public static final byte [] j = new byte[] {0x05, (byte) 0xAF, 0x16, 0x00, 0x00, 0x00};
    public static final byte [] k = new byte[] {0x05, (byte) 0xAF, 0x17, 0x00, 0x00, 0x00};
    public static final byte [] l = new byte[] {0x05, (byte) 0xAF, 0x18, 0x00, 0x00, 0x00};
    public static final byte [] m = new byte[] {0x05, (byte) 0xAF, 0x1A};
    public static final byte [] n = new byte[] {0x05, (byte) 0xAF, 0x1A, 0x01};
    public static final byte [] o = new byte[] {0x05, (byte) 0xAF, 0x1B};
    public static final byte [] p = new byte[] {0x05, (byte) 0xAF, 0x1B, 0x01};
    public static final byte [] q = new byte[] {0x05, (byte) 0xAF, 0x21, 0x00, 0x00, 0x00};
    public static final byte [] r = new byte[] {0x05, (byte) 0xAF, 0x22, 0x00, 0x00, 0x00};
    public static final byte [] s = new byte[] {0x05, (byte) 0xAF, 0x23, 0x00, 0x00, 0x00};
    public static final byte [] t = new byte[] {0x05, (byte) 0xAF, 0x24, 0x00, 0x00, 0x00};
    public static final byte [] u = new byte[] {0x05, (byte) 0xAF, 0x25, 0x00, 0x00, 0x00};
    public static final byte [] v = new byte[] {0x05, (byte) 0xAF, 0x26, 0x00, 0x00, 0x00};
    public static final byte [] w = new byte[] {0x05, (byte) 0xAF, 0x27, 0x00, 0x00, 0x00};
    public static final byte [] x = new byte[] {0x05, (byte) 0xAF, 0x28, 0x00, 0x00, 0x00};
    public static final byte [] y = new byte[] {0x05, (byte) 0xAF, 0x29, 0x00, 0x00, 0x00};
    public static final byte [] z = new byte[] {0x05, (byte) 0xAF, 0x2A};
    public static final byte [] A = new byte[] {0x05, (byte) 0xAF, 0x2B};
    public static final byte [] B = new byte[] {0x05, (byte) 0xAF, 0x2C, 0x00, 0x00, 0x00};
    public static final byte [] C = new byte[] {0x05, (byte) 0xAF, 0x2C, 0x01, 0x00, 0x00};
    public static final byte [] D = new byte[] {0x05, (byte) 0xAF, 0x2D};
    public static final byte [] E = new byte[] {0x05, (byte) 0xAF, 0x2E};
    /**
     * F and G start out with the same bytes and, unlike most fields here, are not final, so they
     * can be reassigned at run time.
     */
    public static byte [] F = new byte[] {0x05, (byte) 0xAF, 0x31};
    public static byte [] G = new byte[] {0x05, (byte) 0xAF, 0x31};
    public static final byte [] H = new byte[] {0x05, (byte) 0xAF, 0x32};
    public static final byte [] I = new byte[] {0x05, (byte) 0xAF, 0x2F, 0x00, 0x00, 0x00};
    public static final byte [] J = new byte[] {0x05, (byte) 0xAF, 0x30, 0x00, 0x00, 0x00};
    public static final byte [] K = new byte[] {0x05, (byte) 0xAF, 0x35, 0x00, 0x00, 0x00};
    public static final byte [] L = new byte[] {0x05, (byte) 0xAF, 0x36, 0x00, 0x00, 0x00};
    /**
     * M and N hold identical bytes, as do O and P, and Q and R. Changing one of a pair does not
     * change the other.
     */
    public static final byte [] M = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x01, 0x00};
    public static final byte [] N = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x01, 0x00};
    public static final byte [] O = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x02, 0x00};
    public static final byte [] P = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x02, 0x00};
    public static final byte [] Q = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x03, 0x00};
    public static final byte [] R = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x03, 0x00};
    public static final byte[] S = new byte[] {0x05, (byte) 0xAF, 0x61, 0x00, 0x00, 0x00};
    public static final byte[] T = new byte[] {0x05, (byte) 0xAF, 0x62, 0x00, 0x00, 0x00};
    public static final byte[] U = new byte[] {0x05, (byte) 0xAF, 0x63, 0x00, 0x00, 0x00};
    public static final byte[] V = new byte[] {0x05, (byte) 0xAF, 0x64, 0x00, 0x00, 0x00};
    public static final byte[] W = new byte[] {0x05, (byte) 0xAF, 0x65, 0x00, 0x00, 0x00};
    public static final byte[] X = new byte[] {0x05, (byte) 0xAF, 0x66, 0x00, 0x00, 0x00};
    public static final byte[] Y = new byte[] {0x05, (byte) 0xAF, 0x67, 0x00, 0x00, 0x00};
    public static final byte[] Z = new byte[] {0x05, (byte) 0xAF, 0x68, 0x00, 0x00, 0x00};
    public static final byte[] aa = new byte[] {0x05, (byte) 0xAF, 0x69};
    public static final byte[] ab = new byte[] {0x05, (byte) 0xAF, 0x6A};
    public static final byte[] ac = new byte[] {0x05, (byte) 0xAF, 0x6B};
    public static final byte[] ad = new byte[] {0x05, (byte) 0xAF, 0x6C};
    /**
     * ae repeats W's bytes, and ah and ai repeat K and L.
     */
    public static final byte[] ae = new byte[] {0x05, (byte) 0xAF, 0x65, 0x00, 0x00, 0x00};
    public static final byte[] af = new byte[] {0x05, (byte) 0xAF, 0x33, 0x00, 0x00, 0x00};
    public static final byte[] ag = new byte[] {0x05, (byte) 0xAF, 0x34};
    public static final byte[] ah = new byte[] {0x05, (byte) 0xAF, 0x35, 0x00, 0x00, 0x00};
    public static final byte[] ai = new byte[] {0x05, (byte) 0xAF, 0x36, 0x00, 0x00, 0x00};
    public static final byte[] aj = new byte[] {0x05, (byte) 0xAF, 0x3A, 0x00, 0x00, 0x00};
    public static final byte[] ak = new byte[] {0x05, (byte) 0xAF, 0x3B, 0x01};
    public static final byte[] al = new byte[] {0x05, (byte) 0xAF, 0x3D, 0x00, 0x00, 0x00};
    public static final byte[] am = new byte[] {0x05, (byte) 0xAF, 0x3E, 0x00, 0x00, 0x00};
    public static final byte[] an = new byte[] {0x05, (byte) 0xAF, 0x3F, 0x00, 0x00, 0x00};
    public static final byte[] ao = new byte[] {0x05, (byte) 0xAF, 0x43};
    public static final byte[] ap = new byte[] {0x05, (byte) 0xAF, 0x44};
    public static final byte[] aq = new byte[] {0x05, (byte) 0xAF, 0x45};
    public static final byte[] ar = new byte[] {0x05, (byte) 0xAF, 0x46};
    public static final byte[] as = new byte[] {0x05, (byte) 0xAF, 0x47};
    public static final byte[] at = new byte[] {0x05, (byte) 0xAF, 0x48};
    public static final byte[] au = new byte[] {0x05, (byte) 0xAF, 0x49};
    public static final byte[] av = new byte[] {0x05, (byte) 0xAF, 0x4A};
    public static final byte[] aw = new byte[] {0x05, (byte) 0xAF, 0x4B};
    public static final byte[] ax = new byte[] {0x05, (byte) 0xAF, 0x53};
    public static final byte[] ay = new byte[] {0x05, (byte) 0xAF, 0x54};
    public static final byte[] az = new byte[] {0x05, (byte) 0xAF, 0x54, 0x01};
    public static final byte[] aA = new byte[] {0x05, (byte) 0xAF, 0x55};
    public static final byte[] aB = new byte[] {0x05, (byte) 0xAF, 0x56};
    public static final byte[] aC = new byte[] {0x05, (byte) 0xAF, 0x57};
    public static final byte[] aD = new byte[] {0x05, (byte) 0xAF, 0x58};
    public static final byte[] aE = new byte[] {0x05, (byte) 0xAF, 0x59};
    public static final byte[] aF = new byte[] {0x05, (byte) 0xAF, 0x5A};
    public static final byte[] aG = new byte[] {0x05, (byte) 0xAF, 0x5B};
    public static final byte[] aH = new byte[] {0x05, (byte) 0xAF, 0x07};
    public static final byte[] aI = new byte[] {0x05, (byte) 0xAF, 0x0F};
    public static final byte[] aJ = new byte[] {0x05, (byte) 0xAF, 0x10};
    public static final byte[] aK = new byte[] {0x05, (byte) 0xAF, 0x37};

    public static final byte[] aL = new byte[] {0x05, (byte) 0xAF, (byte) 0x90};
    public static final byte[] aM = new byte[] {0x05, (byte) 0xAF, (byte) 0x90, 0x01};
    public static final byte[] aN = new byte[] {0x05, (byte) 0xAF, (byte) 0x9E};
    public static final byte[] aO = new byte[] {0x05, (byte) 0xAF, (byte) 0x9E, 0x01};
    public static final byte[] aP = new byte[] {0x05, (byte) 0xAF, (byte) 0x91};
    public static final byte[] aQ = new byte[] {0x05, (byte) 0xAF, (byte) 0xA0, 0x00, 0x00, 0x00};
    public static final byte[] aR = new byte[] {0x05, (byte) 0xAF, (byte) 0xA1};
    public static final byte[] aS = new byte[] {0x05, (byte) 0xAF, (byte) 0xA2, 0x00, 0x00, 0x00};
    public static final byte[] aT = new byte[] {0x05, (byte) 0xAF, (byte) 0xA3};
    public static final byte[] aU = new byte[] {0x05, (byte) 0xAF, (byte) 0xA4, 0x00, 0x00, 0x00};
    public static final byte[] aV = new byte[] {0x05, (byte) 0xAF, (byte) 0xA5};
    public static final byte[] aW = new byte[] {0x05, (byte) 0xAF, (byte) 0xA6};
    public static final byte[] aX = new byte[] {0x05, (byte) 0xAF, (byte) 0xA7, 0x00, 0x00, 0x00};
    public static final byte[] aY = new byte[] {0x05, (byte) 0xAF, (byte) 0xA8, 0x00, 0x00, 0x00};
    public static final byte[] aZ = new byte[] {0x05, (byte) 0xAF, (byte) 0xA9, 0x00, 0x00, 0x00};
    public static final byte[] ba = new byte[] {0x05, (byte) 0xAF, (byte) 0xAA, 0x00, 0x00, 0x00};
    public static final byte[] bb = new byte[] {0x05, (byte) 0xAF, (byte) 0xAB, 0x00, 0x00, 0x00};
    public static final byte[] bc = new byte[] {0x05, (byte) 0xAF, (byte) 0xAC, 0x00, 0x00, 0x00};
    public static final byte[] bd = new byte[] {0x05, (byte) 0xAF, (byte) 0xAD, 0x00, 0x00, 0x00};
    public static final byte[] be = new byte[] {0x05, (byte) 0xAF, (byte) 0xAE, 0x00, 0x00, 0x00};
    public static final byte[] bf = new byte[] {0x05, (byte) 0xAF, (byte) 0xAF, 0x00, 0x00, 0x00};
    public static final byte[] bg = new byte[] {0x05, (byte) 0xAF, (byte) 0xB0};
    public static final byte[] bh = new byte[] {0x05, (byte) 0xAF, 0x1F, 0x00, 0x00, 0x00};
    public static final byte[] bi = new byte[] {0x05, (byte) 0xAF, 0x5D};
    public static final byte[] bj = new byte[] {0x05, (byte) 0xAF, 0x11, 0x00, 0x00, 0x00};
    public static final byte[] bk = new byte[] {0x05, (byte) 0xAF, 0x12};
    public static final byte[] bl = new byte[] {0x05, (byte) 0xAF, 0x13, 0x00, 0x00, 0x00};
    public static final byte[] bm = new byte[] {0x05, (byte) 0xAF, 0x14};
    public static final byte[] bn = new byte[] {0x05, (byte) 0xAF, 0x5F};
    public static final byte[] bo = new byte[] {0x05, (byte) 0xAF, 0x32, 0x03, 0x00, 0x00};
    public static final byte[] bp = new byte[] {0x05, (byte) 0xAF, 0x32, 0x02, 0x00, 0x00};
    public static final byte[] bq = new byte[] {0x05, (byte) 0xAF, 0x31, 0x04};
    public static final byte[] br = new byte[] {0x05, (byte) 0xAF, (byte) 0xE0, 0x00, 0x00, 0x00};
    public static final byte[] bs = new byte[] {0x05, (byte) 0xAF, (byte) 0xD0, 0x00, 0x00, 0x00};

    /**
     * Each property value is a comma-separated list of hex bytes, so "05,AF,31" becomes {0x05,
     * (byte) 0xAF, 0x31}. Null properties do nothing.
     */
    public static void loadFromProperties(Properties properties) {
        int index;
        // A key or value that is not a String throws ClassCastException. A token that is not hex
        // throws NumberFormatException. Neither is caught here.
        if(properties != null) {
            index = 0;
            // keys list
            List<String> keys = new ArrayList<String>();
            // values list
            List<byte []> values = new ArrayList<byte []>();
            // All values are parsed before any field is touched, so a bad value aborts the call
            // before any field changes. Iteration order follows the Properties hash order, and
            // keys and values stay paired by list index.
            for (Map.Entry<?, ?> entry : properties.entrySet()) {
                keys.add((String) entry.getKey());
                String [] hex = ((String) entry.getValue()).split(",");
                byte [] bytes = new byte[hex.length];
                for (int i = 0; i < hex.length; ++i) {
                    // Only the low eight bits are kept, so "1FF" stores (byte) 0xFF. A negative
                    // token such as "-1" also parses and stores 0xFF.
                    bytes[i] = (byte) Integer.parseInt(hex[i], 16);
                }
                values.add(bytes);
            }

            try {
                // The fields are looked up on the class named by this string, not on the class
                // that declares this method.
                Class<?> clz = Class.forName("com.torrodor.c.a.b");
                // Fields are assigned one by one in list order. A missing field or refused access
                // ends the loop, and fields set before that keep their new bytes.
                while (index < keys.size()) {
                    Field field = clz.getDeclaredField(keys.get(index));
                    // The null receiver works only because the target fields are static.
                    field.set(null, values.get(index));
                    ++index;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when the first prefix.length bytes of array equal prefix. An empty prefix
     * always matches. An array shorter than a prefix it otherwise matches throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean matchesPrefix(byte[] array, byte[] prefix) {
        boolean matches = false;
        for (int i = 0; i < prefix.length; i++) {
            if (array[i] != prefix[i]) {
                return matches;
            }
        }
        matches = true;
        return matches;
    }
}
