/*
 * A brand's id and display name, as read from the brand table.
 */
package talbevan.com.Object;

public class Brand {
    public int id;
    public String name;

    public Brand(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
