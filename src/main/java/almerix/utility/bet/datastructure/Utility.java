/*
 * Parses a pivot string to a float, averaging two-part values, so "0.5-1" gives 0.75.
 */
package almerix.utility.bet.datastructure;

// an utility function to compute pivot value

public class Utility {
    public static float computePivotValueFromString(String pivot ){
        // Null, empty or whitespace-only input yields 0.
        if ( (pivot == null) || (pivot.isEmpty()) )
            return 0;
        float pivotV = 0;

        pivot = pivot.trim();
        if (pivot.isEmpty())
            return 0;
        // Only the first sign is dropped, so "-1.5" gives 1.5.
        if ((pivot.charAt(0) == '+') || (pivot.charAt(0) == '-'))
            pivot = pivot.substring(1);

        // A dash splits the two parts; a slash is used only when no dash is present.
        int seperatorIdx = pivot.indexOf('-');
        if (seperatorIdx == -1)
            seperatorIdx = pivot.indexOf('/');

        try {
            if (seperatorIdx >= 0) {
                String strNum1 = pivot.substring(0, seperatorIdx).trim();
                String strNum2 = pivot.substring(seperatorIdx + 1).trim();

                float num1 = Float.parseFloat(strNum1);
                float num2 = Float.parseFloat(strNum2);
                pivotV = (num1 + num2) / 2;
            } else {
                pivotV = Float.parseFloat(pivot);
            }
            return pivotV;
        } catch (NumberFormatException ex) {
            // Unparsable text gives Float.MIN_VALUE, the smallest positive float, not a negative
            // number.
            return Float.MIN_VALUE;
        }
        }
}
