/*
 * Java bindings to a native Windows console DLL. The DLL is loaded either from jar resources
 * chosen by JVM bitness or from a given file, and static native methods then cover key reads, code
 * page, window size, cursor position, character fill and text attributes. setCodePage looks up a
 * lowercase encoding name in a fixed table and passes the matching integer to setCP. Native
 * methods resolve only once a library providing them has been loaded, so init or init(filename)
 * must succeed first; otherwise Java throws UnsatisfiedLinkError.
 */
package com.alvitra.tools.console.terminal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class WindowsNativeLibrary
{
	/**
	 * init appends "x", the data-model bits, "/" and DLL_NAME, giving for example
	 * /WindowsNativeLibrary/Release/x64/WindowsNativeLibrary.dll.
	 */
	public final static String DLL_RELEASE_DIR = "/WindowsNativeLibrary/Release/";
	public final static String DLL_NAME = "WindowsNativeLibrary.dll";

	/**
	 * Keys are lowercase encoding names and values are the integers setCodePage hands to setCP.
	 * The static block wraps the table as unmodifiable.
	 */
	private final static Map<String, Integer> codePageMap;

	static {
		// A repeated put for a key already present replaces its value but keeps its first
		// position, so "euc-jp" ends up as 51932 and "iso-2022-jp" as 50222.
		Map<String, Integer> cp = new LinkedHashMap<>();
		cp.put("ibm037", 37);
		cp.put("ibm437", 437);
		cp.put("ibm500", 500);
		cp.put("asmo-708", 708);
		cp.put("dos-720", 720);
		cp.put("ibm737", 737);
		cp.put("ibm775", 775);
		cp.put("ibm850", 850);
		cp.put("ibm852", 852);
		cp.put("ibm855", 855);
		cp.put("ibm857", 857);
		cp.put("ibm00858", 858);
		cp.put("ibm860", 860);
		cp.put("ibm861", 861);
		cp.put("dos-862", 862);
		cp.put("ibm863", 863);
		cp.put("ibm864", 864);
		cp.put("ibm865", 865);
		cp.put("cp866", 866);
		cp.put("ibm869", 869);
		cp.put("ibm870", 870);
		cp.put("windows-874", 874);
		cp.put("cp875", 875);
		cp.put("shift_jis", 932);
		cp.put("gb2312", 936);
		cp.put("ks_c_5601-1987", 949);
		cp.put("big5", 950);
		cp.put("ibm1026", 1026);
		cp.put("ibm01047", 1047);
		cp.put("ibm01140", 1140);
		cp.put("ibm01141", 1141);
		cp.put("ibm01142", 1142);
		cp.put("ibm01143", 1143);
		cp.put("ibm01144", 1144);
		cp.put("ibm01145", 1145);
		cp.put("ibm01146", 1146);
		cp.put("ibm01147", 1147);
		cp.put("ibm01148", 1148);
		cp.put("ibm01149", 1149);
		cp.put("utf-16", 1200);
		cp.put("unicodefffe", 1201);
		cp.put("windows-1250", 1250);
		cp.put("windows-1251", 1251);
		cp.put("windows-1252", 1252);
		cp.put("windows-1253", 1253);
		cp.put("windows-1254", 1254);
		cp.put("windows-1255", 1255);
		cp.put("windows-1256", 1256);
		cp.put("windows-1257", 1257);
		cp.put("windows-1258", 1258);
		cp.put("johab", 1361);
		cp.put("macintosh", 10000);
		cp.put("x-mac-japanese", 10001);
		cp.put("x-mac-chinesetrad", 10002);
		cp.put("x-mac-korean", 10003);
		cp.put("x-mac-arabic", 10004);
		cp.put("x-mac-hebrew", 10005);
		cp.put("x-mac-greek", 10006);
		cp.put("x-mac-cyrillic", 10007);
		cp.put("x-mac-chinesesimp", 10008);
		cp.put("x-mac-romanian", 10010);
		cp.put("x-mac-ukrainian", 10017);
		cp.put("x-mac-thai", 10021);
		cp.put("x-mac-ce", 10029);
		cp.put("x-mac-icelandic", 10079);
		cp.put("x-mac-turkish", 10081);
		cp.put("x-mac-croatian", 10082);
		cp.put("utf-32", 12000);
		cp.put("utf-32be", 12001);
		cp.put("x-chinese_cns", 20000);
		cp.put("x-cp20001", 20001);
		cp.put("x_chinese-eten", 20002);
		cp.put("x-cp20003", 20003);
		cp.put("x-cp20004", 20004);
		cp.put("x-cp20005", 20005);
		cp.put("x-ia5", 20105);
		cp.put("x-ia5-german", 20106);
		cp.put("x-ia5-swedish", 20107);
		cp.put("x-ia5-norwegian", 20108);
		cp.put("us-ascii", 20127);
		cp.put("x-cp20261", 20261);
		cp.put("x-cp20269", 20269);
		cp.put("ibm273", 20273);
		cp.put("ibm277", 20277);
		cp.put("ibm278", 20278);
		cp.put("ibm280", 20280);
		cp.put("ibm284", 20284);
		cp.put("ibm285", 20285);
		cp.put("ibm290", 20290);
		cp.put("ibm297", 20297);
		cp.put("ibm420", 20420);
		cp.put("ibm423", 20423);
		cp.put("ibm424", 20424);
		cp.put("x-ebcdic-koreanextended", 20833);
		cp.put("ibm-thai", 20838);
		cp.put("koi8-r", 20866);
		cp.put("ibm871", 20871);
		cp.put("ibm880", 20880);
		cp.put("ibm905", 20905);
		cp.put("ibm00924", 20924);
		cp.put("euc-jp", 20932);
		cp.put("x-cp20936", 20936);
		cp.put("x-cp20949", 20949);
		cp.put("cp1025", 21025);
		cp.put("koi8-u", 21866);
		cp.put("iso-8859-1", 28591);
		cp.put("iso-8859-2", 28592);
		cp.put("iso-8859-3", 28593);
		cp.put("iso-8859-4", 28594);
		cp.put("iso-8859-5", 28595);
		cp.put("iso-8859-6", 28596);
		cp.put("iso-8859-7", 28597);
		cp.put("iso-8859-8", 28598);
		cp.put("iso-8859-9", 28599);
		cp.put("iso-8859-13", 28603);
		cp.put("iso-8859-15", 28605);
		cp.put("x-europa", 29001);
		cp.put("iso-8859-8-i", 38598);
		cp.put("iso-2022-jp", 50220);
		cp.put("csiso2022jp", 50221);
		cp.put("iso-2022-jp", 50222);
		cp.put("iso-2022-kr", 50225);
		cp.put("x-cp50227", 50227);
		cp.put("euc-jp", 51932);
		cp.put("euc-cn", 51936);
		cp.put("euc-kr", 51949);
		cp.put("hz-gb-2312", 52936);
		cp.put("gb18030", 54936);
		cp.put("x-iscii-de", 57002);
		cp.put("x-iscii-be", 57003);
		cp.put("x-iscii-ta", 57004);
		cp.put("x-iscii-te", 57005);
		cp.put("x-iscii-as", 57006);
		cp.put("x-iscii-or", 57007);
		cp.put("x-iscii-ka", 57008);
		cp.put("x-iscii-ma", 57009);
		cp.put("x-iscii-gu", 57010);
		cp.put("x-iscii-pa", 57011);
		cp.put("utf-7", 65000);
		cp.put("utf-8", 65001);
		codePageMap = Collections.unmodifiableMap(cp);
	}

	public static void init() throws DllLoaderException
	{
		String path = DLL_RELEASE_DIR + "x";
		// This HotSpot property is normally "32" or "64"; when it is set, only that one path is
		// tried and any loader error propagates.
		if(System.getProperty("sun.arch.data.model") != null) {
			// x64 for 64 bit systems, x32 for 32 bit systems
			DllLoader.loadFromJar(path + System.getProperty("sun.arch.data.model") + "/" + DLL_NAME);
		}
		else {
			try {
				// try x64 first
				DllLoader.loadFromJar(path + "64/" + DLL_NAME);
			}
			// use x32 if x64 fails to load
			catch (Exception ex) {
				// Reached when loading the 64-bit DLL throws any Exception; a failure here is
				// thrown out of init, so the caller sees only the 32-bit error.
				DllLoader.loadFromJar(path + "32/" + DLL_NAME);
			}
		}
	}

	public static void init(String filename) throws DllLoaderException
	{
		DllLoader.load(filename);
	}

	/**
	 * WindowsTerminal treats a result of -1 as end of input and 0 or 224 as the prefix of a
	 * two-byte key.
	 */
	public static native int getch();

    public static native boolean setCP(int cpcode);

    /**
     * Returns false without any native call when the name is not in the table, and otherwise
     * whatever setCP reports. For example, "UTF-8" becomes "utf-8", maps to 65001, and
     * setCP(65001) runs. A null name throws NullPointerException at toLowerCase.
     */
    public static boolean setCodePage(String encodingName)
    {
        encodingName = encodingName.toLowerCase();
        if (!codePageMap.containsKey(encodingName)) {
            return false;
        }

        return setCP(codePageMap.get(encodingName));
    }

    // Get width of a terminal window
    public static native int getTerminalWidth();

    // Get height of a terminal window
    public static native int getTerminalHeight();

    /**
     * Mutable cursor coordinate passed to the native cursor and fill methods. The fields are
     * short, so WindowsTerminal's compound int arithmetic on them is narrowed on assignment.
     */
    public static class COORD {
        public short X;
        public short Y;
    }
    
    // Get current cursor position
    public static native boolean getCurrentCursorPosition(COORD position);

    // Set current cursor position
    public static native boolean setCurrentCursorPosition(COORD position);
    
    // Fill with a character, from the current cursor position
    public static native int fillWithCharacterFromCurrentPosition(char character, int length);

    // Fill with a character, from any position (updates current cursor position)
    public static native int fillWithCharacter(char character, int length, COORD position);

    // Get current text attributes (colours)
    public static native short getConsoleTextAttribute();

    // Sets current text attributes (colours)
    public static native boolean setConsoleTextAttribute(short attribute);
    
    // Get last error code
    public static native int getLastError();

    // Get last error message
    public static native String getLastErrorStr();

}
