/*
 * Mutable pair of a label and a Boolean flag; the constructor takes the flag first.
 */
package app.model;

public class LabeledFlag {
    public String label;
    public Boolean flag;

    public LabeledFlag(Boolean flag, String label) {
        this.label = label;
        this.flag = flag;
    }
}
