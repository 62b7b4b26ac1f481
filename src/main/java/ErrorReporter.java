/*
 * Builds a one-line error report from a throwable's stack trace and/or a message, hands it to
 * ConsoleLogger.printWrapped, and, when the static applet is set, sends it as an HTTP GET query
 * resolved against the applet's code base. The fixed query pieces and separators come from the
 * strings table, which stringToChars and decodeString fill once at class initialization, before
 * reportError can run. The report, user name or id and two system properties are each
 * percent-encoded with the same Windows-1252 byte mapping and joined with those pieces. Any
 * Exception raised while building or sending is printed, and the method then returns.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

/**
 * Keeps the static state that reportError reads: the applet that gives the base URL, a running
 * error count and the prepared query fragments.
 */
class ErrorReporter extends Base64Encoder {
    /**
     * Must be set by other code for reports to leave the client; while it is null, reportError
     * stops right after printing and encoding the report.
     */
    static Applet applet;
    Object holder;
    /**
     * Counts calls to reportError, including ones that later fail or send nothing, because it is
     * incremented before any step that can throw.
     */
    static int errorCount;
    /**
     * Thirteen fragments, each passed through stringToChars and then decodeString during class
     * initialization. reportError reads every index; entries 0 and 3 come from the same literal,
     * as do entries 2 and 8.
     */
    private static final String[] strings = {
            decodeString(stringToChars("\03292yg\0309")), decodeString(stringToChars("I 6ed\013j")), decodeString(stringToChars("\033")),
            decodeString(stringToChars("\03292yg\0309")), decodeString(stringToChars("I\"*rzR")), decodeString(stringToChars("\0056/v&\0312+da\0009")),
            decodeString(stringToChars("A=8ai")), decodeString(stringToChars("I!<yl\000%d")), decodeString(stringToChars("\033")),
            decodeString(stringToChars("I!<e{\00687*")), decodeString(stringToChars("\0352)xz\033h+r~\006$0xfR")), decodeString(stringToChars("I2+eg\035j")),
            decodeString(stringToChars("\0056/v&\03127sg\035"))};

    /**
     * Either message or error may be null: with only an error the report is the collapsed trace,
     * with only a message it is the message alone, and with both the message follows strings[8].
     * Both null gives an empty report that is still printed and sent. guard only feeds the
     * division before the request, so its value decides whether the request is made.
     */
    static final void reportError(int guard, String message, Throwable error) {
        String report;
        try
        {
            // Incremented first, so the count also covers calls whose report is never sent.
            errorCount++;
            report = "";
            try
            {
                // Without a throwable there is no trace, and report stays empty until the message
                // is added.
                if (null != error)
                {
                    Throwable throwable = error;
                    String trace;
                    // A Decryptor is treated as a wrapper: its cause supplies the stack trace and
                    // its context text is put in front, followed by the strings[8] separator. Any
                    // other throwable contributes its own trace with no prefix.
                    if (throwable instanceof Decryptor)
                    {
                        Decryptor wrapper = (Decryptor) throwable;
                        throwable = wrapper.cause;
                        trace = wrapper.context + strings[8];
                    }
                    else
                        trace = "";
                    // printStackTrace writes only to a Writer or stream, so it is captured into a
                    // StringWriter and then re-read line by line.
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    throwable.printStackTrace(printWriter);
                    printWriter.close();
                    String stackTrace = stringWriter.toString();
                    BufferedReader reader = new BufferedReader(new StringReader(stackTrace));
                    // The first line of a printed trace is the throwable's own description; it is
                    // kept apart and added after the collapsed frames.
                    String firstLine = reader.readLine();
                    String line;
                    // Collapse each stack frame into "method[location]" separated by spaces
                    while ((line = reader.readLine()) != null)
                    {
                        // close is searched only after open, so a ')' earlier in the line is never
                        // taken. When open is -1 the search starts at 0.
                        int open = line.indexOf('(');
                        int close = line.indexOf(')', open + 1);
                        String method;
                        // Lines without a parenthesis, such as "... 3 more" or a "Caused by:"
                        // line, keep only their last space-separated word, for example "more".
                        if (-1 == open)
                            method = line.trim();
                        else
                            method = line.substring(0, open).trim();
                        // Taking the text after the last space and then after the last tab drops
                        // the leading "at" and indentation: "\tat a.B.run(Unknown Source)" becomes
                        // "a.B.run".
                        method = method.substring(method.lastIndexOf(' ') + 1);
                        String frame = method.substring(method.lastIndexOf('\t') + 1);
                        // Location text is added only when the strings[6] marker appears after the
                        // '(' and both parentheses exist. Then the characters between the end of
                        // the marker and ')' are appended directly to the method name, with no
                        // separator.
                        if (open != -1 && close != -1)
                        {
                            int position = line.indexOf(strings[6], open);
                            if (position >= 0)
                                frame += line.substring(position + strings[6].length(), close);
                        }
                        // Every frame, including the last, gets a trailing space, so trace always
                        // ends with one before strings[2] is appended.
                        trace += frame + ' ';
                    }
                    // Frames come first, then the strings[2] separator, then the description line
                    // taken from the first line of the trace.
                    report = trace + strings[2] + firstLine;
                }
                // The separator is added only when both parts exist, so a report with only one of
                // them has no stray separator.
                if (message != null && error != null)
                    report += strings[8];
                if (message != null)
                    report += message;
                // Printing happens before the applet check, so this call is made even when no
                // request follows.
                ConsoleLogger.printWrapped(0, report);

                // URL-encode the report, mapping characters to Windows-1252 bytes
                int reportLength = report.length();
                StringBuilder encodedReport = new StringBuilder(reportLength);
                // Matches application/x-www-form-urlencoded: letters, digits and . - * _ are kept,
                // a space becomes '+', and every other character becomes %XX from a single
                // Windows-1252 byte. The same scheme is repeated below for the user name and both
                // properties.
                for (int index = 0; index < reportLength; index++) {
                    char c = report.charAt(index);
                    if ('a' <= c && c <= 'z' ||
                            'A' <= c && c <= 'Z' ||
                            '0' <= c && c <= '9' ||
                            c == '.' || '-' == c ||
                            c == '*' || c == '_')
                        encodedReport.append(c);
                    else if (c == ' ')
                        encodedReport.append('+');
                    else {
                        byte code;
                        // Characters 1–127 and 160–255 have the same value in Windows-1252, so a
                        // plain cast gives the byte. Character 0 is not in these ranges and falls
                        // through to the switch, ending as '?' (%3F).
                        if (c > 0 && '\u0080' > c || c >= '\u00a0' && c <= '\u00ff')
                            code = (byte) c;
                        else
                            switch (c) {
                                // Maps the characters that Windows-1252 places at bytes 0x80–0x9F
                                // to those bytes as signed values, for example '€' to -128 (0x80)
                                // and '™' to -103 (0x99). Characters U+0080–U+009F themselves are
                                // not listed and take the default.
                                case '\u20ac' : code = -128;
                                    break;
                                case '\u201a' : code = -126;
                                    break;
                                case '\u0192' : code = -125;
                                    break;
                                case '\u201e' : code = -124;
                                    break;
                                case '\u2026' : code = -123;
                                    break;
                                case '\u2020' : code = -122;
                                    break;
                                case '\u2021' : code = -121;
                                    break;
                                case '\u02c6' : code = -120;
                                    break;
                                case '\u2030' : code = -119;
                                    break;
                                case '\u0160' : code = -118;
                                    break;
                                case '\u2039' : code = -117;
                                    break;
                                case '\u0152' : code = -116;
                                    break;
                                case '\u017d' : code = -114;
                                    break;
                                case '\u2018' : code = -111;
                                    break;
                                case '\u2019' : code = -110;
                                    break;
                                case '\u201c' : code = -109;
                                    break;
                                case '\u201d' : code = -108;
                                    break;
                                case '\u2022' : code = -107;
                                    break;
                                case '\u2013' : code = -106;
                                    break;
                                case '\u2014' : code = -105;
                                    break;
                                case '\u02dc' : code = -104;
                                    break;
                                case '\u2122' : code = -103;
                                    break;
                                case '\u0161' : code = -102;
                                    break;
                                case '\u203a' : code = -101;
                                    break;
                                case '\u0153' : code = -100;
                                    break;
                                case '\u017e' : code = -98;
                                    break;
                                case '\u0178' : code = -97;
                                    break;
                                // Any character with no Windows-1252 byte is sent as '?' (63), so
                                // distinct characters can end up with the same encoding.
                                default : code = 63;
                                    break;
                            }
                        encodedReport.append('%');
                        // The mask after the signed shift gives the right nibble for negative
                        // bytes. For 'é', code is -23: -23 >> 4 = -2, and -2 & 0xf = 14, written
                        // 'E' (14 + 55); -23 & 0xf = 9, written '9'; the result is "%E9". For '/'
                        // (47) the result is "%2F".
                        int high = (code >> 4) & 0xf;
                        if (high >= 10)
                            encodedReport.append((char) (high + 55));
                        else
                            encodedReport.append((char) (high + 48));
                        int low = code & 0xf;
                        if (low < 10)
                            encodedReport.append((char) (low + 48));
                        else
                            encodedReport.append((char) (low + 55));
                    }
                }
                // Finished before the applet check; with no applet this text is not used further.
                String encodedText = encodedReport.toString();
                // There is no code base to resolve the request URL against without an applet, so
                // nothing is sent.
                if (applet == null)
                    return;

                // The defaults stay in place if reading the properties throws, for example with a
                // SecurityException inside a restricted applet.
                String firstProperty = strings[0];
                String secondProperty = strings[3];
                try
                {
                    // Assignments happen one at a time, so if the second lookup throws,
                    // firstProperty keeps the looked-up value and secondProperty keeps its
                    // default. A property that is absent yields null, and the later length() call
                    // then throws NullPointerException; the catch below prints it and no request
                    // is sent.
                    firstProperty = System.getProperty(strings[12]);
                    secondProperty = System.getProperty(strings[5]);
                }
                catch (Exception e)
                {
                }
                // Relative query text below is resolved against this URL, so the report goes back
                // to the host and directory the applet was loaded from.
                URL codeBase = applet.getCodeBase();
                // Multiplication binds tighter than +, so each product is computed numerically and
                // only then appended as decimal text between the fixed fragments.
                String query = strings[10] + ClientInfo.revision * 352773475 + strings[1]
                        + -151440529 * WorldInfo.id + strings[4];

                String user;
                // A known user name is percent-encoded like the report. Without one, the user part
                // is the decimal text of ConsoleLogger.userId times a long constant; the long
                // literal makes that a 64-bit multiplication, and the leading "" turns it into a
                // String.
                if (null != ClientInfo.userName) {
                    CharSequence name = ClientInfo.userName;
                    int nameLength = name.length();
                    StringBuilder encodedName = new StringBuilder(nameLength);
                    for (int index = 0; index < nameLength; index++) {
                        char c = name.charAt(index);
                        if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || '0' <= c && c <= '9'
                                || c == '.' || c == '-' || c == '*' || c == '_')
                            encodedName.append(c);
                        else if (c == ' ')
                            encodedName.append('+');
                        else {
                            byte code;
                            if (c > 0 && c < '\u0080' || c >= '\u00a0' && c <= '\u00ff')
                                code = (byte) c;
                            else
                                switch (c) {
                                    case '\u20ac' : code = -128;
                                        break;
                                    case '\u201a' : code = -126;
                                        break;
                                    case '\u0192' : code = -125;
                                        break;
                                    case '\u201e' : code = -124;
                                        break;
                                    case '\u2026' : code = -123;
                                        break;
                                    case '\u2020' : code = -122;
                                        break;
                                    case '\u2021' : code = -121;
                                        break;
                                    case '\u02c6' : code = -120;
                                        break;
                                    case '\u2030' : code = -119;
                                        break;
                                    case '\u0160' : code = -118;
                                        break;
                                    case '\u2039' : code = -117;
                                        break;
                                    case '\u0152' : code = -116;
                                        break;
                                    case '\u017d' : code = -114;
                                        break;
                                    case '\u2018' : code = -111;
                                        break;
                                    case '\u2019' : code = -110;
                                        break;
                                    case '\u201c' : code = -109;
                                        break;
                                    case '\u201d' : code = -108;
                                        break;
                                    case '\u2022' : code = -107;
                                        break;
                                    case '\u2013' : code = -106;
                                        break;
                                    case '\u2014' : code = -105;
                                        break;
                                    case '\u02dc' : code = -104;
                                        break;
                                    case '\u2122' : code = -103;
                                        break;
                                    case '\u0161' : code = -102;
                                        break;
                                    case '\u203a' : code = -101;
                                        break;
                                    case '\u0153' : code = -100;
                                        break;
                                    case '\u017e' : code = -98;
                                        break;
                                    case '\u0178' : code = -97;
                                        break;
                                    default : code = 63;
                                        break;
                                }
                            encodedName.append('%');
                            int high = (code >> 4) & 0xf;
                            if (high >= 10)
                                encodedName.append((char) (high + 55));
                            else
                                encodedName.append((char) (high + 48));
                            int low = code & 0xf;
                            if (low >= 10)
                                encodedName.append((char) (low + 55));
                            else
                                encodedName.append((char) (low + 48));
                        }
                    }
                    user = encodedName.toString();
                } else
                    user = "" + ConsoleLogger.userId * -460470909048917891L;
                // Field order in the query is fixed: revision part, world part, user, then the
                // first and second properties, then the report text last.
                query = query + user + strings[7];

                // firstProperty must be non-null here, because length() is called on it directly.
                int firstLength = firstProperty.length();
                StringBuilder encodedFirst = new StringBuilder(firstLength);
                for (int index = 0; index < firstLength; index++) {
                    char c = firstProperty.charAt(index);
                    if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || '0' <= c && c <= '9'
                            || c == '.' || c == '-' || c == '*' || c == '_')
                        encodedFirst.append(c);
                    else if (c == ' ')
                        encodedFirst.append('+');
                    else {
                        byte code;
                        if (c > 0 && c < '\u0080' || c >= '\u00a0' && c <= '\u00ff')
                            code = (byte) c;
                        else
                            switch (c) {
                                case '\u20ac' : code = -128;
                                    break;
                                case '\u201a' : code = -126;
                                    break;
                                case '\u0192' : code = -125;
                                    break;
                                case '\u201e' : code = -124;
                                    break;
                                case '\u2026' : code = -123;
                                    break;
                                case '\u2020' : code = -122;
                                    break;
                                case '\u2021' : code = -121;
                                    break;
                                case '\u02c6' : code = -120;
                                    break;
                                case '\u2030' : code = -119;
                                    break;
                                case '\u0160' : code = -118;
                                    break;
                                case '\u2039' : code = -117;
                                    break;
                                case '\u0152' : code = -116;
                                    break;
                                case '\u017d' : code = -114;
                                    break;
                                case '\u2018' : code = -111;
                                    break;
                                case '\u2019' : code = -110;
                                    break;
                                case '\u201c' : code = -109;
                                    break;
                                case '\u201d' : code = -108;
                                    break;
                                case '\u2022' : code = -107;
                                    break;
                                case '\u2013' : code = -106;
                                    break;
                                case '\u2014' : code = -105;
                                    break;
                                case '\u02dc' : code = -104;
                                    break;
                                case '\u2122' : code = -103;
                                    break;
                                case '\u0161' : code = -102;
                                    break;
                                case '\u203a' : code = -101;
                                    break;
                                case '\u0153' : code = -100;
                                    break;
                                case '\u017e' : code = -98;
                                    break;
                                case '\u0178' : code = -97;
                                    break;
                                default : code = 63;
                                    break;
                            }
                        encodedFirst.append('%');
                        int high = (code >> 4) & 0xf;
                        if (high < 10)
                            encodedFirst.append((char) (high + 48));
                        else
                            encodedFirst.append((char) (high + 55));
                        int low = code & 0xf;
                        if (low < 10)
                            encodedFirst.append((char) (low + 48));
                        else
                            encodedFirst.append((char) (low + 55));
                    }
                }
                // strings[9] separates the encoded first property from the second one.
                query = query + encodedFirst.toString() + strings[9];

                // guard must make (guard + 11) / 58 nonzero. For guard 47, 58 / 58 = 1 and 80 / 1
                // = 80. For guard 0, 11 / 58 = 0, so the division throws ArithmeticException, the
                // catch below prints it and no request is sent.
                int guardCheck = 80 / ((guard + 11) / 58);

                // Encoded the same way as the first property; secondProperty must also be
                // non-null.
                int secondLength = secondProperty.length();
                StringBuilder encodedSecond = new StringBuilder(secondLength);
                for (int index = 0; index < secondLength; index++) {
                    char c = secondProperty.charAt(index);
                    if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || '0' <= c && c <= '9'
                            || c == '.' || c == '-' || c == '*' || c == '_')
                        encodedSecond.append(c);
                    else if (c == ' ')
                        encodedSecond.append('+');
                    else {
                        byte code;
                        if (c > 0 && c < '\u0080' || c >= '\u00a0' && c <= '\u00ff')
                            code = (byte) c;
                        else
                            switch (c) {
                                case '\u20ac' : code = -128;
                                    break;
                                case '\u201a' : code = -126;
                                    break;
                                case '\u0192' : code = -125;
                                    break;
                                case '\u201e' : code = -124;
                                    break;
                                case '\u2026' : code = -123;
                                    break;
                                case '\u2020' : code = -122;
                                    break;
                                case '\u2021' : code = -121;
                                    break;
                                case '\u02c6' : code = -120;
                                    break;
                                case '\u2030' : code = -119;
                                    break;
                                case '\u0160' : code = -118;
                                    break;
                                case '\u2039' : code = -117;
                                    break;
                                case '\u0152' : code = -116;
                                    break;
                                case '\u017d' : code = -114;
                                    break;
                                case '\u2018' : code = -111;
                                    break;
                                case '\u2019' : code = -110;
                                    break;
                                case '\u201c' : code = -109;
                                    break;
                                case '\u201d' : code = -108;
                                    break;
                                case '\u2022' : code = -107;
                                    break;
                                case '\u2013' : code = -106;
                                    break;
                                case '\u2014' : code = -105;
                                    break;
                                case '\u02dc' : code = -104;
                                    break;
                                case '\u2122' : code = -103;
                                    break;
                                case '\u0161' : code = -102;
                                    break;
                                case '\u203a' : code = -101;
                                    break;
                                case '\u0153' : code = -100;
                                    break;
                                case '\u017e' : code = -98;
                                    break;
                                case '\u0178' : code = -97;
                                    break;
                                default : code = 63;
                                    break;
                            }
                        encodedSecond.append('%');
                        int high = (code >> 4) & 0xf;
                        if (high >= 10)
                            encodedSecond.append((char) (high + 55));
                        else
                            encodedSecond.append((char) (high + 48));
                        int low = code & 0xf;
                        if (low < 10)
                            encodedSecond.append((char) (low + 48));
                        else
                            encodedSecond.append((char) (low + 55));
                    }
                }

                // The URL constructor with a context resolves the query against the code base the
                // way a relative link would. A MalformedURLException from it is caught below like
                // any other failure.
                URL url = new URL(codeBase, query + encodedSecond.toString() + strings[11] + encodedText);
                // openStream makes the GET request, so the report is delivered as part of the
                // request URL itself.
                DataInputStream stream = new DataInputStream(url.openStream());
                try
                {
                    // One byte is read and discarded, so the call waits until the server starts to
                    // reply.
                    stream.read();
                }
                finally
                {
                    // Closed in finally so the connection is released even if read throws.
                    stream.close();
                }
                return;
            }
            catch(Exception e)
            {
                // Failures while building or sending a report are printed and not passed to the
                // caller; Errors are not caught here and still propagate.
                e.printStackTrace();
                return;
            }
        }
        catch(RuntimeException e)
        {
            // Runtime exceptions reaching this handler are rethrown unchanged, keeping their
            // original type and stack trace.
            throw e;
        }
    }

    /**
     * Only forwards id to the Base64Encoder constructor; no field of this class is set here.
     */
    ErrorReporter(int id)
    {
        super(id);
    }

    /**
     * text must be non-empty, because an empty array makes chars[0] throw
     * ArrayIndexOutOfBoundsException during class initialization. A one-character string has its
     * only character XORed with 8 before decodeString applies the repeating key; longer strings
     * pass through unchanged.
     */
    private static char[] stringToChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2)
            chars[0] = (char)(chars[0] ^ 8);
        return chars;
    }

    /**
     * Works in place on the given array and returns a new String built from it, so the caller's
     * array ends up holding the decoded characters.
     */
    private static String decodeString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters as 111, 87, 89, 23, 8; for example, index 7
            // uses key 89 because 7 % 5 = 2. XOR is its own inverse, so applying the same key
            // twice gives back the input.
            switch (index % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }

        // Interning makes equal fragments share one String instance, which is why entries 0 and 3,
        // and 2 and 8, end up the same object.
        return (new String(chars)).intern();
    }
}
