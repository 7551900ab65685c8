/*
 * Holds the byte templates of the device commands as public static arrays, and lets a Properties
 * table replace any non-final one by field name at run time. Every template here begins with 0x05
 * and 0xAF, then a third byte; most are three or six bytes long, and a few are four. setCommands
 * parses all property values first and then assigns them by reflection. matchesPrefix compares a
 * byte array against a template's leading bytes.
 */
package com.torrodor.ble;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// Command templates. The field names are looked up by reflection in setCommands, so each
// property key names a field and its value replaces that field's bytes. Templates with no number
// in their name (cmdDockInit, cmdDockRelay, cmdRemote60/61/92/101, cmdRemoteVersion,
// cmdRemoteRelay, cmdRemoteFollowUp, STOP) are bytes this app chose; the stand-in devices use
// the same ones.
public class IspCommands {

    /**
     * (byte) 0xAF needs its cast because 0xAF is 175 as an int, past the byte range of −128 to
     * 127, and it is stored as −81. A replacement from setCommands may have any length, since the
     * new array simply takes the field's place.
     */
    public static byte [] cmdDockInit = new byte[] {0x05, (byte) 0xAF, 0x02, 0x00, 0x00, 0x00};
    public static byte [] cmd3 = new byte[] {0x05, (byte) 0xAF, 0x03};
    public static byte [] cmdRemoteFollowUp = new byte[] {0x05, (byte) 0xAF, 0x04, 0x00, 0x00, 0x00};
    public static byte [] cmd5 = new byte[] {0x05, (byte) 0xAF, 0x05};
    public static byte [] cmd6 = new byte[] {0x05, (byte) 0xAF, 0x06, 0x00, 0x00, 0x00};
    public static byte [] cmd10 = new byte[] {0x05, (byte) 0xAF, 0x0A, 0x00, 0x00, 0x00};
    public static byte [] cmd11 = new byte[] {0x05, (byte) 0xAF, 0x0B};
    public static byte [] cmdDockRelay = new byte[] {0x05, (byte) 0xAF, 0x0D, 0x00, 0x00, 0x00};
    public static byte [] cmd14 = new byte[] {0x05, (byte) 0xAF, 0x0E};
    public static byte [] cmd22 = new byte[] {0x05, (byte) 0xAF, 0x16, 0x00, 0x00, 0x00};
    public static byte [] cmd23 = new byte[] {0x05, (byte) 0xAF, 0x17, 0x00, 0x00, 0x00};
    public static byte [] cmd24 = new byte[] {0x05, (byte) 0xAF, 0x18, 0x00, 0x00, 0x00};
    public static byte [] cmd26 = new byte[] {0x05, (byte) 0xAF, 0x1A};
    /**
     * cmd26_1 is cmd26 with one more byte, 0x01, so matchesPrefix(cmd26_1, cmd26) is true: a
     * prefix check against cmd26 also accepts cmd26_1's bytes. cmd27_1 stands to cmd27 the same
     * way.
     */
    public static byte [] cmd26_1 = new byte[] {0x05, (byte) 0xAF, 0x1A, 0x01};
    public static byte [] cmd27 = new byte[] {0x05, (byte) 0xAF, 0x1B};
    public static byte [] cmd27_1 = new byte[] {0x05, (byte) 0xAF, 0x1B, 0x01};
    public static byte [] cmd33 = new byte[] {0x05, (byte) 0xAF, 0x21, 0x00, 0x00, 0x00};
    public static byte [] cmd34 = new byte[] {0x05, (byte) 0xAF, 0x22, 0x00, 0x00, 0x00};
    public static byte [] cmd35 = new byte[] {0x05, (byte) 0xAF, 0x23, 0x00, 0x00, 0x00};
    public static byte [] cmd36 = new byte[] {0x05, (byte) 0xAF, 0x24, 0x00, 0x00, 0x00};
    public static byte [] cmd37 = new byte[] {0x05, (byte) 0xAF, 0x25, 0x00, 0x00, 0x00};
    public static byte [] cmd38 = new byte[] {0x05, (byte) 0xAF, 0x26, 0x00, 0x00, 0x00};
    public static byte [] cmd39 = new byte[] {0x05, (byte) 0xAF, 0x27, 0x00, 0x00, 0x00};
    public static byte [] cmd40 = new byte[] {0x05, (byte) 0xAF, 0x28, 0x00, 0x00, 0x00};
    public static byte [] cmd41 = new byte[] {0x05, (byte) 0xAF, 0x29, 0x00, 0x00, 0x00};
    public static byte [] cmd42 = new byte[] {0x05, (byte) 0xAF, 0x2A};
    public static byte [] cmd43 = new byte[] {0x05, (byte) 0xAF, 0x2B};
    public static byte [] cmd44 = new byte[] {0x05, (byte) 0xAF, 0x2C, 0x00, 0x00, 0x00};
    /**
     * cmd44_1 differs from cmd44 only in its fourth byte (0x01 instead of 0x00). Both are six
     * bytes long, so neither is a prefix of the other.
     */
    public static byte [] cmd44_1 = new byte[] {0x05, (byte) 0xAF, 0x2C, 0x01, 0x00, 0x00};
    public static byte [] cmd45 = new byte[] {0x05, (byte) 0xAF, 0x2D};
    public static byte [] cmd46 = new byte[] {0x05, (byte) 0xAF, 0x2E};
    /**
     * cmd49a and cmd49b start out with the same bytes.
     */
    public static byte [] cmd49a = new byte[] {0x05, (byte) 0xAF, 0x31};
    /**
     * Because they are separate arrays, setCommands can give cmd49a and cmd49b different bytes.
     */
    public static byte [] cmd49b = new byte[] {0x05, (byte) 0xAF, 0x31};
    public static byte [] cmd50 = new byte[] {0x05, (byte) 0xAF, 0x32};
    /**
     * I, J, K and L are final and keep these bytes whatever the properties hold.
     */
    public static final byte [] I = new byte[] {0x05, (byte) 0xAF, 0x2F, 0x00, 0x00, 0x00};
    public static final byte [] J = new byte[] {0x05, (byte) 0xAF, 0x30, 0x00, 0x00, 0x00};
    public static final byte [] K = new byte[] {0x05, (byte) 0xAF, 0x35, 0x00, 0x00, 0x00};
    public static final byte [] L = new byte[] {0x05, (byte) 0xAF, 0x36, 0x00, 0x00, 0x00};
    /**
     * cmdM18_1 and cmdM18_1a hold identical bytes, as do cmdM18_2 and cmdM18_2a, and cmdM18_3a
     * and R. Changing one of a pair does not change the other.
     */
    public static byte [] cmdM18_1 = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x01, 0x00};
    public static byte [] cmdM18_1a = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x01, 0x00};
    public static byte [] cmdM18_2 = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x02, 0x00};
    public static byte [] cmdM18_2a = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x02, 0x00};
    public static byte [] cmdM18_3a = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x03, 0x00};
    /**
     * R is final, so the properties may replace cmdM18_3a while R always keeps these bytes.
     */
    public static final byte [] R = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x03, 0x00};
    /**
     * cmdM18_1b and cmdM18_2b start with the same bytes as cmdM18_1 and cmdM18_2. They are
     * separate non-final arrays, so each one can be replaced on its own.
     */
    public static byte[] cmdM18_1b = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x01, 0x00};
    public static byte[] cmdM18_2b = new byte[] {0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x02, 0x00};
    public static byte[] cmd97 = new byte[] {0x05, (byte) 0xAF, 0x61, 0x00, 0x00, 0x00};
    public static byte[] cmd98 = new byte[] {0x05, (byte) 0xAF, 0x62, 0x00, 0x00, 0x00};
    public static byte[] cmd99 = new byte[] {0x05, (byte) 0xAF, 0x63, 0x00, 0x00, 0x00};
    public static byte[] cmd100 = new byte[] {0x05, (byte) 0xAF, 0x64, 0x00, 0x00, 0x00};
    public static byte[] cmd101 = new byte[] {0x05, (byte) 0xAF, 0x65, 0x00, 0x00, 0x00};
    public static byte[] cmd102 = new byte[] {0x05, (byte) 0xAF, 0x66, 0x00, 0x00, 0x00};
    public static byte[] cmd103 = new byte[] {0x05, (byte) 0xAF, 0x67, 0x00, 0x00, 0x00};
    public static byte[] cmd104 = new byte[] {0x05, (byte) 0xAF, 0x68, 0x00, 0x00, 0x00};
    /**
     * aa to ad are final three-byte templates that the properties cannot replace.
     */
    public static final byte[] aa = new byte[] {0x05, (byte) 0xAF, 0x69};
    public static final byte[] ab = new byte[] {0x05, (byte) 0xAF, 0x6A};
    public static final byte[] ac = new byte[] {0x05, (byte) 0xAF, 0x6B};
    public static final byte[] ad = new byte[] {0x05, (byte) 0xAF, 0x6C};
    /**
     * cmd101b repeats cmd101's bytes, and ah and ai repeat K and L.
     */
    public static byte[] cmd101b = new byte[] {0x05, (byte) 0xAF, 0x65, 0x00, 0x00, 0x00};
    public static byte[] cmd51 = new byte[] {0x05, (byte) 0xAF, 0x33, 0x00, 0x00, 0x00};
    public static byte[] cmd52 = new byte[] {0x05, (byte) 0xAF, 0x34};
    public static final byte[] ah = new byte[] {0x05, (byte) 0xAF, 0x35, 0x00, 0x00, 0x00};
    public static final byte[] ai = new byte[] {0x05, (byte) 0xAF, 0x36, 0x00, 0x00, 0x00};
    public static byte[] cmd58 = new byte[] {0x05, (byte) 0xAF, 0x3A, 0x00, 0x00, 0x00};
    public static final byte[] ak = new byte[] {0x05, (byte) 0xAF, 0x3B, 0x01};
    public static final byte[] al = new byte[] {0x05, (byte) 0xAF, 0x3D, 0x00, 0x00, 0x00};
    public static byte[] cmd62 = new byte[] {0x05, (byte) 0xAF, 0x3E, 0x00, 0x00, 0x00};
    public static byte[] cmd63 = new byte[] {0x05, (byte) 0xAF, 0x3F, 0x00, 0x00, 0x00};
    /**
     * The third bytes of cmdRemote70 to cmdRemote78 run from 0x43 to 0x4B in steps of one.
     */
    public static byte[] cmdRemote70 = new byte[] {0x05, (byte) 0xAF, 0x43};
    public static byte[] cmdRemote71 = new byte[] {0x05, (byte) 0xAF, 0x44};
    public static byte[] cmdRemote72 = new byte[] {0x05, (byte) 0xAF, 0x45};
    public static byte[] cmdRemote73 = new byte[] {0x05, (byte) 0xAF, 0x46};
    public static byte[] cmdRemote74 = new byte[] {0x05, (byte) 0xAF, 0x47};
    public static byte[] cmdRemote75 = new byte[] {0x05, (byte) 0xAF, 0x48};
    public static byte[] cmdRemote76 = new byte[] {0x05, (byte) 0xAF, 0x49};
    public static byte[] cmdRemote77 = new byte[] {0x05, (byte) 0xAF, 0x4A};
    public static byte[] cmdRemote78 = new byte[] {0x05, (byte) 0xAF, 0x4B};
    public static byte[] cmd83 = new byte[] {0x05, (byte) 0xAF, 0x53};
    public static byte[] cmd84 = new byte[] {0x05, (byte) 0xAF, 0x54};
    public static byte[] cmd84_1 = new byte[] {0x05, (byte) 0xAF, 0x54, 0x01};
    public static byte[] cmd85 = new byte[] {0x05, (byte) 0xAF, 0x55};
    public static byte[] cmd86 = new byte[] {0x05, (byte) 0xAF, 0x56};
    public static byte[] cmdRemoteRelay = new byte[] {0x05, (byte) 0xAF, 0x57};
    public static final byte[] aD = new byte[] {0x05, (byte) 0xAF, 0x58};
    public static byte[] cmd89 = new byte[] {0x05, (byte) 0xAF, 0x59};
    public static byte[] cmd90 = new byte[] {0x05, (byte) 0xAF, 0x5A};
    public static byte[] cmd91 = new byte[] {0x05, (byte) 0xAF, 0x5B};
    public static byte[] cmd7 = new byte[] {0x05, (byte) 0xAF, 0x07};
    public static byte[] cmdRemote60 = new byte[] {0x05, (byte) 0xAF, 0x0F};
    public static byte[] cmdRemote61 = new byte[] {0x05, (byte) 0xAF, 0x10};
    public static byte[] cmdRemoteVersion = new byte[] {0x05, (byte) 0xAF, 0x37};

    public static byte[] cmdM112 = new byte[] {0x05, (byte) 0xAF, (byte) 0x90};
    /**
     * cmdM112_1 and cmdM98_1 extend cmdM112 and cmdM98 by a 0x01 byte, as cmd26_1 extends cmd26.
     */
    public static byte[] cmdM112_1 = new byte[] {0x05, (byte) 0xAF, (byte) 0x90, 0x01};
    public static byte[] cmdM98 = new byte[] {0x05, (byte) 0xAF, (byte) 0x9E};
    public static byte[] cmdM98_1 = new byte[] {0x05, (byte) 0xAF, (byte) 0x9E, 0x01};
    public static byte[] cmdM111 = new byte[] {0x05, (byte) 0xAF, (byte) 0x91};
    /**
     * The final six-byte templates among aQ to bf, like bh and br, cannot be replaced by
     * setCommands; only the non-final ones between them can.
     */
    public static final byte[] aQ = new byte[] {0x05, (byte) 0xAF, (byte) 0xA0, 0x00, 0x00, 0x00};
    public static byte[] cmdM95 = new byte[] {0x05, (byte) 0xAF, (byte) 0xA1};
    public static final byte[] aS = new byte[] {0x05, (byte) 0xAF, (byte) 0xA2, 0x00, 0x00, 0x00};
    public static byte[] cmdM93 = new byte[] {0x05, (byte) 0xAF, (byte) 0xA3};
    public static final byte[] aU = new byte[] {0x05, (byte) 0xAF, (byte) 0xA4, 0x00, 0x00, 0x00};
    public static byte[] cmdM91 = new byte[] {0x05, (byte) 0xAF, (byte) 0xA5};
    public static byte[] cmdM90 = new byte[] {0x05, (byte) 0xAF, (byte) 0xA6};
    public static final byte[] aX = new byte[] {0x05, (byte) 0xAF, (byte) 0xA7, 0x00, 0x00, 0x00};
    public static final byte[] aY = new byte[] {0x05, (byte) 0xAF, (byte) 0xA8, 0x00, 0x00, 0x00};
    public static final byte[] aZ = new byte[] {0x05, (byte) 0xAF, (byte) 0xA9, 0x00, 0x00, 0x00};
    public static final byte[] ba = new byte[] {0x05, (byte) 0xAF, (byte) 0xAA, 0x00, 0x00, 0x00};
    public static final byte[] bb = new byte[] {0x05, (byte) 0xAF, (byte) 0xAB, 0x00, 0x00, 0x00};
    public static final byte[] bc = new byte[] {0x05, (byte) 0xAF, (byte) 0xAC, 0x00, 0x00, 0x00};
    public static final byte[] bd = new byte[] {0x05, (byte) 0xAF, (byte) 0xAD, 0x00, 0x00, 0x00};
    public static final byte[] be = new byte[] {0x05, (byte) 0xAF, (byte) 0xAE, 0x00, 0x00, 0x00};
    public static final byte[] bf = new byte[] {0x05, (byte) 0xAF, (byte) 0xAF, 0x00, 0x00, 0x00};
    public static byte[] cmdM80 = new byte[] {0x05, (byte) 0xAF, (byte) 0xB0};
    public static final byte[] bh = new byte[] {0x05, (byte) 0xAF, 0x1F, 0x00, 0x00, 0x00};
    public static final byte[] bi = new byte[] {0x05, (byte) 0xAF, 0x5D};
    /**
     * STOP is public and non-final, so a property named STOP replaces it like any other template.
     */
    public static byte[] STOP = new byte[] {0x05, (byte) 0xAF, 0x11, 0x00, 0x00, 0x00};
    public static byte[] cmdRemote92 = new byte[] {0x05, (byte) 0xAF, 0x12};
    public static byte[] cmd19 = new byte[] {0x05, (byte) 0xAF, 0x13, 0x00, 0x00, 0x00};
    public static byte[] cmdRemote101 = new byte[] {0x05, (byte) 0xAF, 0x14};
    public static byte[] cmd95 = new byte[] {0x05, (byte) 0xAF, 0x5F};
    /**
     * bo and cmd50_2 begin with cmd50's three bytes and add a fourth byte, 0x03 and 0x02. A prefix
     * check with cmd50 therefore accepts both.
     */
    public static final byte[] bo = new byte[] {0x05, (byte) 0xAF, 0x32, 0x03, 0x00, 0x00};
    public static byte[] cmd50_2 = new byte[] {0x05, (byte) 0xAF, 0x32, 0x02, 0x00, 0x00};
    /**
     * bq likewise begins with the bytes of cmd49a and cmd49b, followed by 0x04.
     */
    public static final byte[] bq = new byte[] {0x05, (byte) 0xAF, 0x31, 0x04};
    public static final byte[] br = new byte[] {0x05, (byte) 0xAF, (byte) 0xE0, 0x00, 0x00, 0x00};
    public static byte[] cmdM48 = new byte[] {0x05, (byte) 0xAF, (byte) 0xD0, 0x00, 0x00, 0x00};

    /**
     * Keys are field names and values are comma-separated hex bytes; a null table changes nothing.
     * Every value is parsed before any field is set. A value that fails to parse throws
     * NumberFormatException, and a non-String key or value throws ClassCastException; either way
     * all fields stay as they were.
     */
    public static void setCommands(Properties properties) {
        int index;
        if(properties != null) {
            index = 0;
            // keys list
            List<String> keys = new ArrayList<String>();
            // values list
            List<byte []> values = new ArrayList<byte []>();
            // Keys and values go into two lists at the same position, so index pairs them up again
            // in the assignment loop. A Properties table holds no duplicate keys, so each field is
            // set at most once, and the undefined order of its entries does not change the
            // outcome.
            for (Map.Entry<?, ?> entry : properties.entrySet()) {
                keys.add((String) entry.getKey());
                // For example, the value "05,AF,02" splits into three tokens and becomes {0x05,
                // (byte) 0xAF, 0x02}. Tokens are parsed as they are, so a space beside a comma, or
                // an empty value, throws NumberFormatException.
                String [] hex = ((String) entry.getValue()).split(",");
                byte [] bytes = new byte[hex.length];
                for (int i = 0; i < hex.length; ++i) {
                    // The cast keeps only the low eight bits. "AF" parses to 175 and is stored as
                    // −81, and a token such as "1FF" (511) would be stored as 0xFF rather than
                    // rejected.
                    bytes[i] = (byte) Integer.parseInt(hex[i], 16);
                }
                values.add(bytes);
            }

            Class<?> clz = IspCommands.class;
            // Fields are assigned one by one in list order. A key naming no field, or a final
            // one, is skipped, and the keys after it are still applied.
            while (index < keys.size()) {
                try {
                    // getDeclaredField looks only at fields declared in IspCommands, by exact,
                    // case-sensitive name.
                    Field field = clz.getDeclaredField(keys.get(index));
                    // The new array takes the field's place. References taken earlier still point
                    // to the old bytes, and a field with equal bytes is not changed along with it.
                    // The null target works because every field here is static.
                    field.set(null, values.get(index));
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                ++index;
            }
        }
    }

    /**
     * Returns true when the first prefix.length bytes of array equal prefix, whatever follows in
     * array, and an empty prefix matches anything. An array shorter than prefix throws
     * ArrayIndexOutOfBoundsException once all its bytes have matched. For example, {0x05, (byte)
     * 0xAF, 0x1A, 0x01} gives true against cmd26, but against cmd27 it stops at index 2 and gives
     * false.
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
