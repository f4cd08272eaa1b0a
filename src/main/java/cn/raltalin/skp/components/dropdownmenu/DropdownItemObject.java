/*
 * Plain holder for one dropdown entry: the label shown, the numeric id used to preselect it, and
 * an attached string value.
 */
package cn.raltalin.skp.components.dropdownmenu;

public class DropdownItemObject {

    public int id;
    public String text;
    public String value;

    public DropdownItemObject(String text, int id, String value) {
        this.text = text;
        this.id = id;
        this.value = value;
    }
}
