package talbevan.com.Object;

// id camera and label camera for the list adapters
public class Camera_for_list {
    public int IdCamera;
    public String Name;

    public Camera_for_list(int IdCamera, String Name) {
        this.IdCamera = IdCamera;
        this.Name = Name;
    }
}
