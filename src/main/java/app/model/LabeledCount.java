package app.model;

import java.io.Serializable;

/**
 * A dashboard tab: its page id as a label, its title and its icon resource.
 */
public class LabeledCount implements Serializable {

    private String label;
    private String title;
    private int icon;

    public LabeledCount(String label, String title, int icon) {
        this.label = label;
        this.title = title;
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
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

    public String getTitle() {
        return title;
    }
}
