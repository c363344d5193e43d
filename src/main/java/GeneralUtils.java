/*
 * Static helpers for bounded random integers, splitting strings on a separator, counting the
 * characters of a number, centering, and formatting the current time with full-width digits.
 */
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

public class GeneralUtils {
    private static Random random = new Random();

    public static int randomInt(int min, int max) {
        // Math.abs of Integer.MIN_VALUE stays negative, so the remainder can be negative, and the
        // clamps below pull such a result back into range. For min 1 and max 6 the divisor is 6,
        // giving 1 to 6.
        int result = Math.abs(random.nextInt()) % (max - min + 1) + min;
        if (result > max) {
            result = max;
        }
        if (result < min) {
            result = min;
        }
        return result;
    }

    public static String[] splitByChar(String text, char separator) {
        return splitByString(text, String.valueOf(separator));
    }

    public static String[] splitByString(String text, String separator) {
        // Null or empty text returns null rather than an empty array.
        if (text == null || text.length() <= 0) {
            return null;
        }
        int sepLength = separator.length();
        Vector parts = new Vector();
        int start = 0;
        int pos = text.indexOf(separator, 0);
        int strLength = text.length();
        if (pos < 0) {
            parts.addElement(text);
        }
        else {
            // Adjacent separators yield empty parts, and a trailing separator yields a final empty
            // part; "a,,b" split on "," gives "a", "" and "b".
            while ((pos = text.indexOf(separator, start)) != -1) {
                parts.addElement(text.substring(start, pos));
                start = pos + sepLength;
            }
            parts.addElement(text.substring(start, strLength));
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        parts = null;
        System.gc();

        return result;
    }

    public static int digitCount(int value) {
        // Counts the characters of the decimal form, so a minus sign counts too: -12 gives 3.
        return new StringBuffer().append("").append(value).toString().length();
    }

    public static int centerOffset(int outer, int inner) {
        // Subtraction binds tighter than the shift, so this is half the difference: 176 and 50
        // give 63.
        return outer - inner >> 1;
    }

    public static String getTimestamp() {
        String[] timeSuffix = {"月", "日", "时", "分"};
        String result = null;
        Calendar cal = Calendar.getInstance();
        if (cal != null) {
            StringBuffer buf = new StringBuffer();
            // Calendar.MONTH is zero-based, hence the +1. Calendar.HOUR counts 0 to 11 rather than
            // the 24-hour day.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR);
            int minute = cal.get(Calendar.MINUTE);
            buf.append(BitmapFont.toFullWidthNumber(month));
            buf.append(timeSuffix[0]);
            buf.append(BitmapFont.toFullWidthNumber(day));
            buf.append(timeSuffix[1]);
            buf.append(BitmapFont.toFullWidthNumber(hour));
            buf.append(timeSuffix[2]);
            buf.append(BitmapFont.toFullWidthNumber(minute));
            buf.append(timeSuffix[3]);
            result = buf.toString();
        }
        cal = null;
        return result;
    }
}
