/*
 * Works with EXIF orientation values 1 to 8 through the ExifInterface constants. addOrientation
 * checks its inputs and dispatches to one of five private lookup tables. Each table maps the
 * current orientation to the one that results after a further rotation or mirror, so repeated
 * calls accumulate transforms. getRotatedSize swaps width and height for orientations that include
 * a quarter turn, and getOrientationString builds a log label. All methods are static and keep no
 * state.
 */
package com.draratro.pmo.pmoa.content;

import android.media.ExifInterface;
import android.util.Pair;

import com.draratro.pmo.pmoa.util.PmoLog;

public class OrientationUtil {

    private static final String TAG = "OrientationUtil";

    /**
     * EXIF orientations are 1 to 8, so 0 and any negative or larger value are rejected. This lets
     * addOrientation count on a table hit for its source value.
     */
    public static boolean isValidOrientation(int orientation) {
        return ((1 <= orientation) && (orientation <= 8));
    }

    /**
     * Overload for boxed values that treats null as invalid instead of unboxing it.
     */
    public static boolean isValidOrientation(Integer orientation) {

        if (orientation == null) {
            return false;
        }
        return isValidOrientation(orientation.intValue());
    }

    /**
     * オリエンテーションを加える。指定は累積的な加算指定であり、無回転指定時は何も変化しない。
     * @param srcOrientation 
     * @param addOrientation 加わるオリエンテーション（無回転指定なら変化なし）
     * @return 変化後のオリエンテーション値
     */
    public static int addOrientation(int srcOrientation, int addOrientation)
    throws IllegalArgumentException {

        // Both checks run before the switch, so the private tables never see an out-of-range
        // source from this path.
        if (!isValidOrientation(srcOrientation)) {
            throw new IllegalArgumentException("invalid srcOrientation: " + srcOrientation);
        }
        if (!isValidOrientation(addOrientation)) {
            throw new IllegalArgumentException("invalid addOrientation: " + addOrientation);
        }

        // The -1 start value is never returned here: each case that reaches the end assigns a
        // table result for a checked source.
        int ret = -1;

        // Only six of the eight valid values have a case, so 5 and 7 pass the range check but
        // reach default and throw IllegalArgumentException. Example: addOrientation(6, 6) calls
        // rotate_90(6) and returns 3, two quarter turns making a half turn.
        switch (addOrientation) {
            case ExifInterface.ORIENTATION_NORMAL: {
                // 無回転指定
                ret = srcOrientation;
                break;
            }
            // The table is chosen by addOrientation and indexed by srcOrientation, so argument
            // order matters. addOrientation(2, 6) is rotate_90(2), which gives 7, while
            // addOrientation(6, 2) is mirror_horizontal(6), which gives 5.
            case ExifInterface.ORIENTATION_ROTATE_90: {

                ret = rotate_90(srcOrientation);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                
                ret = rotate_180(srcOrientation);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                
                ret = rotate_270(srcOrientation);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                
                ret = mirror_horizontal(srcOrientation);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                
                ret = mirror_vertical(srcOrientation);
                break;
            }
            default: {
                // 指定不正
                throw new IllegalArgumentException("invalid addOrientation: " + addOrientation);
            }
        }

        return ret;
    }

    public static Pair<Integer, Integer> getRotatedSize(int width, int height, int orientation, boolean canRotate) {

        // When canRotate is false the pair comes back unchanged whatever the orientation, so an
        // invalid orientation is not even logged on this path.
        if (!canRotate) {
            return new Pair<Integer, Integer>(width, height);
        }
        return getRotatedSize(width, height, orientation);
    }

    public static Pair<Integer, Integer> getRotatedSize(int width, int height, int orientation) {

        Pair<Integer, Integer> rotatedSize = null;
        // Orientations 1 to 4 keep the image's axes, while 5 to 8 each include a quarter turn and
        // so swap the pair. For example, width 4000 and height 3000 with 6 give (3000, 4000).
        switch (orientation) {
        case ExifInterface.ORIENTATION_NORMAL: // 1
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: // 2
        case ExifInterface.ORIENTATION_ROTATE_180: // 3
        case ExifInterface.ORIENTATION_FLIP_VERTICAL: // 4
            rotatedSize = new Pair<Integer, Integer>(width, height);
            break;
        case ExifInterface.ORIENTATION_TRANSPOSE: // 5
        case ExifInterface.ORIENTATION_ROTATE_90: // 6
        case ExifInterface.ORIENTATION_TRANSVERSE: // 7
        case ExifInterface.ORIENTATION_ROTATE_270: // 8
            rotatedSize = new Pair<Integer, Integer>(height, width);
            break;
        // An out-of-range value is logged and handled like 1, so callers always get a non-null
        // pair.
        default:
            PmoLog.e(TAG, "invalid orientation: " + orientation);
            rotatedSize = new Pair<Integer, Integer>(width, height);
            break;
        }

        return rotatedSize;
    }

    /**
     * SECTION: オリエンテーションの値からオリエンテーションを求める処理
     */
    private static int rotate_90(int srcOrientation) {

        // Table for a further 90 degree turn. Applying it four times returns any value to its
        // start, e.g. 1, 6, 3, 8 and back to 1. Mirrored values stay mirrored, e.g. 2 becomes 7.
        // The -1 result is left only for values outside 1 to 8.
        int ret = -1;

        switch (srcOrientation) {
            case ExifInterface.ORIENTATION_NORMAL: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                
                ret = ExifInterface.ORIENTATION_TRANSVERSE;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                
                ret = ExifInterface.ORIENTATION_TRANSPOSE;
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                
                ret = ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                
                ret = ExifInterface.ORIENTATION_FLIP_VERTICAL;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                
                ret = ExifInterface.ORIENTATION_NORMAL;
                break;
            }
            default: {
                
                PmoLog.e(TAG, "invalid orientation: " + srcOrientation);
            }
        }

        return ret;
    }

    /**
     * Half-turn table. Each value pairs with one other (1 with 3, 2 with 4, 5 with 7, 6 with 8),
     * so applying it twice gives back the input. It equals two calls to rotate_90, e.g.
     * rotate_90(rotate_90(2)) = rotate_90(7) = 4.
     */
    private static int rotate_180(int srcOrientation) {

        int ret = -1;

        switch (srcOrientation) {
            case ExifInterface.ORIENTATION_NORMAL: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                
                ret = ExifInterface.ORIENTATION_FLIP_VERTICAL;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                
                ret = ExifInterface.ORIENTATION_NORMAL;
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                
                ret = ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                
                ret = ExifInterface.ORIENTATION_TRANSVERSE;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                
                ret = ExifInterface.ORIENTATION_TRANSPOSE;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            }
            default: {
                
                PmoLog.e(TAG, "invalid orientation: " + srcOrientation);
            }
        }

        return ret;
    }

    /**
     * Inverse of rotate_90: for every v in 1 to 8, rotate_270(rotate_90(v)) is v, e.g.
     * rotate_90(2) is 7 and rotate_270(7) is 2.
     */
    private static int rotate_270(int srcOrientation) {

        int ret = -1;

        switch (srcOrientation) {
            case ExifInterface.ORIENTATION_NORMAL: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_270; // 1 => 8
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                
                ret = ExifInterface.ORIENTATION_TRANSPOSE; // 2 => 5
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_90; // 3 => 6
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                
                ret = ExifInterface.ORIENTATION_TRANSVERSE; // 4 => 7
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                
                ret = ExifInterface.ORIENTATION_FLIP_VERTICAL; // 5 => 4
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                
                ret = ExifInterface.ORIENTATION_NORMAL; // 6 => 1
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                
                ret = ExifInterface.ORIENTATION_FLIP_HORIZONTAL; // 7 => 2
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_180; // 8 => 3
                break;
            }
            default: {
                
                PmoLog.e(TAG, "invalid orientation: " + srcOrientation);
            }
        }

        return ret;
    }

    /**
     * Swaps the values in the pairs 1-2, 3-4, 5-6 and 7-8. Each pair joins a mirrored value with
     * an unmirrored one, so two calls cancel out.
     */
    private static int mirror_horizontal(int srcOrientation) {

        int ret = -1;

        switch (srcOrientation) {
            case ExifInterface.ORIENTATION_NORMAL: {
                
                ret = ExifInterface.ORIENTATION_FLIP_HORIZONTAL; // 1 => 2
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                
                ret = ExifInterface.ORIENTATION_NORMAL; // 2 => 1
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                
                ret = ExifInterface.ORIENTATION_FLIP_VERTICAL; // 3 => 4
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_180; // 4 => 3
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_90; // 5 => 6
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                
                ret = ExifInterface.ORIENTATION_TRANSPOSE; // 6 => 5
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_270; // 7 => 8
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                
                ret = ExifInterface.ORIENTATION_TRANSVERSE; // 8 => 7
                break;
            }
            default: {
                
                PmoLog.e(TAG, "invalid orientation: " + srcOrientation);
            }
        }

        return ret;
    }

    /**
     * Pairs 1-4, 2-3, 5-8 and 6-7 and is its own inverse. It matches a horizontal mirror followed
     * by a half turn, e.g. mirror_horizontal(5) is 6 and rotate_180(6) is 8, the same as
     * mirror_vertical(5).
     */
    private static int mirror_vertical(int srcOrientation) {

        int ret = -1;

        switch (srcOrientation) {
            case ExifInterface.ORIENTATION_NORMAL: {
                
                ret = ExifInterface.ORIENTATION_FLIP_VERTICAL; // 1 => 4
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_180; // 2 => 3
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                
                ret = ExifInterface.ORIENTATION_FLIP_HORIZONTAL; // 3 => 2
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                
                ret = ExifInterface.ORIENTATION_NORMAL; // 4 => 1
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_270; // 5 => 8
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                
                ret = ExifInterface.ORIENTATION_TRANSVERSE; // 6 => 7
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                
                ret = ExifInterface.ORIENTATION_ROTATE_90; // 7 => 6
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                
                ret = ExifInterface.ORIENTATION_TRANSPOSE; // 8 => 5
                break;
            }
            default: {
                
                PmoLog.e(TAG, "invalid orientation: " + srcOrientation);
            }
        }

        return ret;
    }

    /**
     * SECTION: オリエンテーションの値から文字列に変換する処理
     */
    public static String getOrientationString(Integer orientation) {

        // Builds a label plus the raw number for logging, e.g. 6 gives ROTATE 90 [6] and 0 gives
        // UNKNOWN [0]. Null returns the literal text null instead of throwing.
        String ret = null;

        if (orientation == null) {
            ret = "null";
        } else {
            StringBuilder sb = new StringBuilder();
            // Switching on the Integer unboxes it, which is why null has to be handled in the
            // branch above.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL: {
                    
                    sb.append("NORMAL");
                    break;
                }
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                    
                    sb.append("MIRROR HORIZONTAL");
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    
                    sb.append("ROTATE 180");
                    break;
                }
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                    
                    sb.append("MIRROR VERTICAL");
                    break;
                }
                case ExifInterface.ORIENTATION_TRANSPOSE: {
                    
                    sb.append("MIRROR HORIZONTAL AND ROTATE 270");
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    
                    sb.append("ROTATE 90");
                    break;
                }
                case ExifInterface.ORIENTATION_TRANSVERSE: {
                    
                    sb.append("MIRROR HORIZONTAL AND ROTATE 90");
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    
                    sb.append("ROTATE 270");
                    break;
                }
                default: {
                    
                    sb.append("UNKNOWN");
                    break;
                }
            }
            // The number is appended for every non-null input, unknown ones included, so
            // out-of-range values stay visible in logs.
            sb.append(" [");
            sb.append(orientation);
            sb.append("]");
            ret = sb.toString();
        }

        return ret;
    }
}
