package app.ui.util;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

/**
 * Tool for checking if given keys are checked.
 *
 */
public class DataChecker {

    private DataChecker() {
    }

    private final SparseBooleanArray booleanData = new SparseBooleanArray();
    private final SparseArray<String> stringData = new SparseArray<>();
    private static DataChecker instance;

    /**
     * Get a DataChecker instance whenever it's the first time being called or not.
     * <p>
     * Only support single thread access.
     *
     * @return the singleton
     */
    public static DataChecker getInstance() {
        // Lazily created and not synchronized; two threads calling this at once may create two
        // instances.
        return instance == null ? instance = new DataChecker() : instance;
    }

    public boolean isChecked(int key) {
        // Keys never set read as false.
        return booleanData.get(key);
    }

    /**
     * Make a enabled key string identifier.
     *
     * @return enabled keys splitted by &quot;,&quot;(mark) excluding the last one
     */
    public String getCheckedKeys() {
        // SparseBooleanArray keeps keys in ascending order and unset keys stay stored as false, so
        // they are skipped: set(3), set(1), set(2), unset(2) gives "1,3".
        StringBuilder sb = new StringBuilder();

        for (int i = 0, len = booleanData.size(); i < len; i++) {
            if (booleanData.valueAt(i)) {
                sb.append(sb.length() > 0 ? mMark : "").append(booleanData.keyAt(i));
            }
        }
        return sb.toString();
    }

    public String getString(int key) {
        return stringData.get(key);
    }

    public void unset(int key) {
        booleanData.put(key, false);
    }

    /**
     * Parse a enabled key string identifier.
     *
     * @param keys enabled keys splitted by &quot;,&quot;(mark) excluding the last one
     */
    public void parse(String keys) {
        // Null or empty clears every key; any other input only adds keys to what is already set.
        if (keys == null || keys.isEmpty()) {
            booleanData.clear();
            return;
        }
        StringBuilder sb = new StringBuilder();
        int keyLength = keys.length();
        for (int i = 0; i < keyLength; i++) {
            char c = keys.charAt(i);
            // Spaces are dropped anywhere, so " 1, 2 " reads as keys 1 and 2.
            if (c == ' ')
                continue;
            if (c != MARK) {
                sb.append(c);
            }
            // A token ends at each MARK or at the last character; empty or non-digit tokens are
            // ignored, so "1,,x,5" sets 1 and 5.
            if (c == MARK || i == keyLength - 1) {
                if (sb.length() > 0 && TextUtils.isDigitsOnly(sb)) {
                    // A digit string too large for an int, such as "99999999999", makes parseInt
                    // throw NumberFormatException.
                    int key = Integer.parseInt(sb.toString());
                    if (!booleanData.get(key)) {
                        booleanData.put(key, true);
                    }
                }
                sb.delete(0, sb.length());
            }
        }
    }

    public void putString(int key, String value) {
        // A null value removes the key rather than storing null.
        if (value == null) {
            stringData.remove(key);
        } else {
            stringData.put(key, value);
        }
    }

    public void set(int key) {
        booleanData.put(key, true);
    }

    public void setAll(int... keys) {
        for (int key : keys) {
            booleanData.put(key, true);
        }
    }

    @Override
    public String toString() {
        return "DataChecker{" +
                "mBooleanData=" + booleanData +
                ", mStringData=" + stringData +
                '}';
    }

    private static final char MARK = ',';
    private static final String mMark = MARK + "";

}
