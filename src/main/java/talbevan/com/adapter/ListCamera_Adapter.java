/*
 * Adapts a list of Camera_for_list to plain one-line rows, each showing a camera's name. The list
 * reference is held as given, and the item id is the camera id rather than the row position.
 */
package talbevan.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import talbevan.com.Object.Camera_for_list;

import java.util.ArrayList;

// Rows showing the cameras' names.
public class ListCamera_Adapter extends BaseAdapter {
    private final ArrayList<Camera_for_list> list;
    private final Context context;

    public ListCamera_Adapter(ArrayList<Camera_for_list> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return list.get(position).IdCamera;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused and only a missing one is inflated; the cast below holds
            // because the root of simple_list_item_1 is a TextView.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(list.get(position).Name);
        return convertView;
    }
}
