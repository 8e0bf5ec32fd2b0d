/*
 * Immutable row for the category picker, holding the name, sign, owning account, icon resource id
 * and a checked flag. FragmentAddRecord reads only the name and icon of the clicked row.
 */
package mic.app.gastosdiarios_clasico.models;

public class ModelCategories {

    private final String category;
    private final String sign;
    private final String account;
    private final int resource;
    private final boolean checked;

    public ModelCategories(String category, String sign, String account, int resource, boolean checked) {
        this.category = category;
        this.sign = sign;
        this.account = account;
        this.resource = resource;
        this.checked = checked;
    }

    public String getCategory() {
        return category;
    }

    public String getSign() {
        return sign;
    }

    public String getAccount() {
        return account;
    }

    public int getResource() {
        return resource;
    }

    public boolean isChecked() {
        return checked;
    }
}
