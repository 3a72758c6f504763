package app.model;

import java.io.Serializable;

/**
 * A label paired with a code and a count.
 */
public class LabeledCount implements Serializable {

    private String label;
    private String code;
    private int count;

    public LabeledCount(String label, String code, int count) {
        this.label = label;
        this.code = code;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns 0 for a null or non-numeric label. For example, "12" gives 12 and "abc" gives 0.
     */
    public int getLabelAsInt() {
        try {
            return Integer.parseInt(getLabel());
        } catch (Exception e) {
            return 0;
        }
    }

    public String getCode() {
        return code;
    }
}
