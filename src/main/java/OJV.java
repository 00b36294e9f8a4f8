import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class OJV extends MIDlet {

    public static RecordStorage store;
    public static StreamFetcher loader;
    public static PlayerCanvas canvas;
    public static PageManager browser;

    private static String buildTag;
    private static int baseOffset = 6;
    private static int widthOffset = baseOffset + 6;
    private static int widthLength = 12;
    private static int heightOffset = baseOffset + 18;
    private static int heightLength = 12;

    public static String version = null;
    public static String buildNumber = null;
    private static String provisioningData = null;
    public static String hspid = null;
    public static String statsUrl = "";
    public static String startupUrl = "";
    public static String clientType = "";
    public static String clientId = "";

    public static String appName = null;
    public static String homeUrl = null;
    public static String homeName = null;
    public static String buildDate = null;
    public static String buildChannel = null;
    public static String buildRegion = null;

    private static OJV app;
    private static boolean started;

    public static boolean loadingFlag = false;
    public static String pendingUrl = null;
    public static boolean passcodeChecked = false;
    public static boolean autoOpen = false;
    private static boolean userAgentBuilt = false;

    private static String base62Alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static Display display;
    private static Vector alertQueue;
    private static Object[] currentAlert;
    private static Alert shownAlert;
    private static boolean alertPending;

    private static Vector visitedKeys;

    private static String[] strings = null;
    private static Object lock = new Object();

    private static byte[] rc4Key = null;
    private static byte[] rc4State = null;
    private static int rc4Index;
    private static int rc4Sum;

    public OJV() {
        app = this;
        started = false;
        visitedKeys = new Vector();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    public void startApp() {
        if (started) {
            return;
        }
        started = true;

        initDisplay();
        LoadingScreen loading = new LoadingScreen();
        loading.loadImage("/splash.png", 1);
        loading.start();
        loading = null;
        initApp();
    }

    public static void initApp() {
        loadStrings();

        if (!loadAppProperties()) {
            UiScreen error = new UiScreen(null);
            error.initScreen(UiScreen.TYPE_FORM, getString(55), null, getString(9), 0);
            error.appendItem(getString(56), null);
            error.showAlertBlocking(null);
            error.close(null);
            exitApp();
            return;
        }

        loader = new StreamFetcher();
        canvas = new PlayerCanvas();
        store = new RecordStorage();
        browser = new PageManager();

        if (store.getValue(RecordStorage.SETTINGS_STORE, RecordStorage.EULA_STORE) == null) {
            UiScreen eula = new UiScreen(null);
            eula.initScreen(UiScreen.TYPE_FORM, getString(10), getString(24), getString(25), 0);
            eula.appendItem(getString(38), null);
            Command cmd = eula.showAlertBlocking(null);
            eula.close(null);
            if (cmd != eula.primaryCommand) {
                exitApp();
                return;
            }
            store.putValue(RecordStorage.SETTINGS_STORE, RecordStorage.EULA_STORE, "OK");

            String passcode = app.getAppProperty("OplayerJV-Passcode");
            if (passcode != null && passcode.length() >= 4 && passcode.length() <= 8) {
                try {
                    Integer.parseInt(passcode);
                    store.putValue(RecordStorage.SETTINGS_STORE, RecordStorage.PIN_STORE, passcode);
                } catch (Exception e) {
                }
            }
        }

        hspid = store.getValue(RecordStorage.SETTINGS_STORE, RecordStorage.GUID_STORE);
        appName = getString(0);

        if (autoOpen && homeUrl != null) {
            Playlist home = new Playlist(browser, "", "", PageManager.MODE_PUSH);
            browser.pages.addElement(home);
            browser.currentPage = home;
            browser.openWithMode(homeUrl, PageManager.MODE_PUSH);
        } else {
            browser.open("", "");
        }

        autoOpen = false;
    }

    private static boolean loadAppProperties() {
        version = app.getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "2.0.1";
        }
        provisioningData = app.getAppProperty("OplayerJV-Provisioning-Data");
        homeName = app.getAppProperty("OplayerJV-Home-Name");
        if (homeName == null) {
            homeName = getString(46);
        }
        homeUrl = app.getAppProperty("OplayerJV-Home-URL");
        statsUrl = appProperty("OplayerJV-Stats-URL");
        startupUrl = appProperty("OplayerJV-Startup-URL");
        clientType = appProperty("OplayerJV-Client-Type");
        clientId = appProperty("OplayerJV-Client-ID");
        String autoOpenFlag = app.getAppProperty("OplayerJV-Home-Autoopen");
        if (autoOpenFlag != null && autoOpenFlag.toLowerCase().compareTo("false") != 0) {
            autoOpen = true;
        }

        try {
            InputStream is = app.getClass().getResourceAsStream("/build.dat");
            if (is != null) {
                byte[] buf = new byte[256];
                int bytesRead = is.read(buf);
                is.close();

                byte[] data = new byte[bytesRead];
                for (int i = 0; i < bytesRead; i++) {
                    data[i] = buf[i];
                }

                // build.dat holds ';'-terminated fields
                String decrypted = rc4Decrypt("TON1Ur5tvSktcdc".getBytes(), data);

                buildNumber = decrypted.substring(0, decrypted.indexOf(";"));
                decrypted = decrypted.substring(decrypted.indexOf(";") + 1);

                buildDate = decrypted.substring(0, decrypted.indexOf(";"));
                decrypted = decrypted.substring(decrypted.indexOf(";") + 1);

                buildChannel = decrypted.substring(0, decrypted.indexOf(";"));
                decrypted = decrypted.substring(decrypted.indexOf(";") + 1);

                buildRegion = decrypted.substring(0, decrypted.indexOf(";"));
                decrypted = decrypted.substring(decrypted.indexOf(";") + 1);

                buildTag = decrypted.substring(0, decrypted.indexOf(";"));
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    // An app property, or "" when it is absent.
    private static String appProperty(String key) {
        String value = app.getAppProperty(key);
        return value == null ? "" : value;
    }

    public static void showAlert(String title, String message, AlertType type, int timeout) {
        Alert alert = new Alert(title, message, null, type);
        if (timeout != 0) {
            alert.setTimeout(timeout);
        }
        synchronized (alertQueue) {
            showNextAlert(alert);
        }
    }

    public static void exitApp() {
        app.destroyApp(false);
        app.notifyDestroyed();
    }

    public static void restartPage() {
        System.gc();
        sleep(200);
        loadStrings();
        browser.resume();
    }

    public static void resetState() {
        browser.pause();
        UiScreen.clearIconCache();
        clearStrings();
        System.gc();
        sleep(200);
    }

    public static void setRequestHeaders(HttpConnection hc) throws IOException {
        hc.setRequestProperty("User-Agent", getUserAgent());
        hc.setRequestProperty("x-oplayo-u", getUserAgent());
        hc.setRequestProperty("Accept-Language",
                System.getProperty("microedition.locale"));

        String cookies = "";
        if (provisioningData != null) {
            cookies += "data=\"" + provisioningData + "\";";
            hc.setRequestProperty("x-oplayo-d", provisioningData);
        }
        if (hspid != null) {
            if (cookies.length() > 0) {
                cookies += " ";
            }
            cookies += "HSPID=\"" + hspid + "\";";
            hc.setRequestProperty("x-oplayo-h", hspid);
        }

        if (cookies.length() > 0) {
            hc.setRequestProperty("Cookie", "$Version=1; " + cookies);
        }
    }

    public static String getUserAgent() {
        appendScreenSize();
        return new StringBuffer()
                .append(appName)
                .append("/")
                .append(version)
                .append(" [")
                .append(System.getProperty("microedition.locale"))
                .append("] ")
                .append(System.getProperty("microedition.platform"))
                .append(" ")
                .append("Profile/")
                .append(System.getProperty("microedition.profiles"))
                .append(" ")
                .append("Configuration/")
                .append(System.getProperty("microedition.configuration"))
                .append(" ")
                .append(buildNumber)
                .append(" ")
                .append(buildTag)
                .toString();
    }

    // Encodes the screen width and height into the build tag, once.
    private static void appendScreenSize() {
        try {
            if (!userAgentBuilt) {
                userAgentBuilt = true;

                StringBuffer ua = new StringBuffer(buildTag);
                writeBits(ua, canvas.getWidth(), widthOffset, widthLength);
                writeBits(ua, canvas.getHeight(), heightOffset, heightLength);
                buildTag = ua.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static char indexInAlphabet(char c) {
        for (int i = 0; i < base62Alphabet.length(); i++) {
            if (c == base62Alphabet.charAt(i)) {
                return (char) i;
            }
        }
        return '\u0000';
    }

    // Writes the low bitsRemaining bits of value at bit position offset,
    // where each character of sb carries 6 bits.
    private static void writeBits(StringBuffer sb, int value, int offset, int bitsRemaining) {
        int expBits = 6;
        int mask = (int) Math.pow(2, expBits) - 1;
        int bits2bRead = bitsRemaining;
        int bitsHandled = 0;
        boolean slotModified = false;

        while (bitsRemaining > 0) {
            int slot = offset / expBits;
            int charBits = indexInAlphabet(sb.charAt(slot));
            int slotOffset = offset % expBits;
            int bitsInSlot = (expBits - slotOffset > bitsRemaining) ? bitsRemaining : expBits - slotOffset;

            char dest = '\u0000';
            if (!slotModified) {
                slotModified = true;
                dest = (char) (charBits & ((mask << (expBits - slotOffset)) & mask));
            }
            bitsHandled += bitsInSlot;
            int intermediate = (value >> (bits2bRead - bitsHandled)) & (mask >> (expBits - bitsInSlot));
            intermediate = intermediate << (expBits - (slotOffset + bitsInSlot));
            dest = (char) (dest | intermediate);
            dest = (char) (dest | (char) (charBits & (mask >> (slotOffset + bitsInSlot))));
            slot = offset / expBits;
            dest = base62Alphabet.charAt(dest);
            sb.setCharAt(slot, dest);
            bitsRemaining = bitsRemaining - bitsInSlot;
            offset += bitsInSlot;
        }
    }

    private static void initDisplay() {
        display = Display.getDisplay(app);
        alertQueue = new Vector();
    }

    public static void enqueueAlert(DisplayProvider source, Alert alert, int priority) {
        synchronized (alertQueue) {
            Object[] data = new Object[3];
            data[0] = source;
            data[1] = alert;
            data[2] = new Integer(priority);
            alertQueue.insertElementAt(data, 0);
            showNextAlert(null);
        }
    }

    // Shows the queued entry with the highest priority.
    private static void showNextAlert(Alert activeAlert) {
        Object[] candidate = null;
        int maxPriority = 0;

        for (int i = 0; i < alertQueue.size(); i++) {
            Object[] entry = (Object[]) alertQueue.elementAt(i);
            int priority = ((Integer) entry[2]).intValue();
            if (priority > maxPriority) {
                maxPriority = priority;
                candidate = entry;
            }
        }

        if (candidate != null) {
            if (candidate != currentAlert) {
                currentAlert = candidate;
                DisplayProvider disp = (DisplayProvider) currentAlert[0];
                Alert alert = (Alert) currentAlert[1];
                if (activeAlert != null) {
                    setCurrentAlert(activeAlert, disp.getDisplayable());
                } else if (alert != null) {
                    setCurrentAlert(alert, disp.getDisplayable());
                } else if (shownAlert != null && (alertPending || display.getCurrent() == shownAlert)) {
                    setCurrentAlert(shownAlert, disp.getDisplayable());
                } else {
                    display.setCurrent(disp.getDisplayable());
                }
            } else if (activeAlert != null) {
                DisplayProvider disp = (DisplayProvider) currentAlert[0];
                setCurrentAlert(activeAlert, disp.getDisplayable());
            }
        }
    }

    // MicroEmulator shows an alert at once but a screen through its event queue, so an alert
    // goes through that queue too: a screen set just before it then cannot hide it. A screen set
    // while that alert waits or shows becomes its next screen.
    private static void setCurrentAlert(final Alert alert, final Displayable next) {
        shownAlert = alert;
        alertPending = true;
        display.callSerially(new Runnable() {
            public void run() {
                alertPending = false;
                display.setCurrent(alert, next);
            }
        });
    }

    public static void removeAlert(DisplayProvider source, Alert alert) {
        synchronized (alertQueue) {
            for (int i = 0; i < alertQueue.size(); i++) {
                Object[] entry = (Object[]) alertQueue.elementAt(i);
                if (entry[0] == source) {
                    alertQueue.removeElementAt(i--);
                }
            }
            showNextAlert(alert);
        }
    }

    // Splits text at the space nearest its middle when it does not fit.
    public static String[] splitText(String text, int left, int right) {
        text = text.trim();
        if (left + 4 > right) {
            int center = text.length() >> 1;
            int splitIndex = -1;
            int rightIdx = center;
            int leftIdx = center;

            while (leftIdx > 0 && rightIdx < text.length()) {
                if (text.charAt(leftIdx) == ' ') {
                    splitIndex = leftIdx;
                    break;
                }
                if (text.charAt(rightIdx) == ' ') {
                    splitIndex = rightIdx;
                    break;
                }
                leftIdx--;
                rightIdx++;
            }

            if (splitIndex != -1) {
                String[] parts = new String[2];
                parts[0] = text.substring(0, splitIndex);
                parts[1] = text.substring(splitIndex + 1, text.length());
                return parts;
            }
        }
        String[] single = new String[2];
        single[0] = text;
        return single;
    }

    public static void addVisitedKey(String value) {
        visitedKeys.addElement(value.toLowerCase());
    }

    public static boolean isVisited(String key) {
        for (int i = 0; i < visitedKeys.size(); i++) {
            if (((String) visitedKeys.elementAt(i)).compareTo(key.toLowerCase()) == 0) {
                return true;
            }
        }
        return false;
    }

    public static String getString(int index) {
        if (strings == null) {
            loadStrings();
        }
        if (index < strings.length) {
            return strings[index];
        }
        return null;
    }

    // Reads /str.txt: entries end with ';', with "\n" and "\;" as escapes.
    private static void loadStrings() {
        synchronized (lock) {
            if (strings == null) {
                String[] strcache = new String[100];
                try {
                    InputStream is = app.getClass().getResourceAsStream("/str.txt");
                    if (is != null) {
                        int stringIdx = 0;
                        byte[] bytes = new byte[10000];
                        int offset = 0;

                        while (true) {
                            if (offset == bytes.length) {
                                byte[] grown = new byte[bytes.length * 2];
                                System.arraycopy(bytes, 0, grown, 0, offset);
                                bytes = grown;
                            }
                            int count = is.read(bytes, offset, bytes.length - offset);
                            if (count == -1) {
                                break;
                            }
                            offset += count;
                        }
                        is.close();

                        int entryStart = 0;
                        for (int pos = 0; pos < offset; pos++) {
                            if (bytes[pos] == ';' && (pos == 0 || bytes[pos - 1] != '\\')) {
                                String chunk = new String(bytes, entryStart, pos - entryStart, "UTF-8");
                                int mark;
                                while ((mark = chunk.indexOf("\\n")) != -1) {
                                    chunk = chunk.substring(0, mark) + '\n' + chunk.substring(mark + 2);
                                }
                                while ((mark = chunk.indexOf("\\;")) != -1) {
                                    chunk = chunk.substring(0, mark) + ';' + chunk.substring(mark + 2);
                                }
                                strcache[stringIdx++] = chunk;
                                entryStart = pos + 1;
                            }
                        }
                    }
                    strings = strcache;
                } catch (Exception e) {
                }
            }
        }
    }

    private static void clearStrings() {
        strings = null;
    }

    // RC4 with the key followed by the first 10 bytes of the data;
    // the rest of the data is decrypted in place.
    private static String rc4Decrypt(byte[] key, byte[] data) throws IOException {
        rc4Key = new byte[key.length + 10];
        System.arraycopy(key, 0, rc4Key, 0, key.length);
        System.arraycopy(data, 0, rc4Key, key.length, 10);

        rc4State = new byte[256];
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }

        int sum = 0;
        for (int i = 0; i < 256; i++) {
            sum = ((sum + ((rc4State[i] & 0xff) + (rc4Key[i % rc4Key.length] & 0xff))) % 256);
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[sum];
            rc4State[sum] = tmp;
        }

        rc4Index = 0;
        rc4Sum = 0;

        for (int j = 10; j < data.length; j++) {
            data[j] = rc4NextByte(data[j]);
        }

        try {
            return new String(data, 10, data.length - 10, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static byte rc4NextByte(byte input) {
        rc4Index++;
        rc4Index %= 256;
        rc4Sum += rc4State[rc4Index] & 0xff;
        rc4Sum %= 256;

        byte swap = rc4State[rc4Index];
        rc4State[rc4Index] = rc4State[rc4Sum];
        rc4State[rc4Sum] = swap;

        int mask = ((rc4State[rc4Index] & 0xff) + (rc4State[rc4Sum] & 0xff)) % 256;
        mask = rc4State[mask];
        input = (byte) (input ^ mask);

        return input;
    }

    public static String urlEncode(String value) {
        StringBuffer output = new StringBuffer();
        int length = value.length();
        for (int i = 0; i < length; i++) {
            int b = value.charAt(i);
            if ('A' <= b && b <= 'Z') {
                output.append((char) b);
            } else if ('a' <= b && b <= 'z') {
                output.append((char) b);
            } else if ('0' <= b && b <= '9') {
                output.append((char) b);
            } else if (b == '-' || b == '_' || b == '.' || b == '!' || b == '~' || b == '*' || b == '\'' || b == '(' || b == ')') {
                output.append((char) b);
            } else if (b <= 0x007f) {
                appendPercentHex(output, b);
            } else if (b <= 0x07FF) {
                appendPercentHex(output, 0xc0 | ((b >> 6)));
                appendPercentHex(output, 0x80 | (b & 0x3F));
            } else {
                appendPercentHex(output, 0xe0 | ((b >> 12)));
                appendPercentHex(output, 0x80 | ((b >> 6) & 0x3F));
                appendPercentHex(output, 0x80 | (b & 0x3F));
            }
        }
        return output.toString();
    }

    private static void appendPercentHex(StringBuffer output, int value) {
        output.append('%');
        String hex = Integer.toHexString(value);
        if (hex.length() < 2) {
            output.append('0');
        }
        output.append(hex);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }
}
