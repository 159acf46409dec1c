/*
 * Binds a list of Car objects to rows of R.layout.list_layout, each showing name, category,
 * thumbnail and a radio button checked from isSelected. Selected rows get a light gray background
 * and the rest a transparent one. A ViewHolder created when a row is inflated is stored as the
 * row's tag and reused when the ListView passes that row back as convertView. The radio button's
 * tag is reset to the Car at the current position on every call.
 */
package com.pridalia.parkdroid;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class MyCustomArrayAdapter extends ArrayAdapter<Car> {

    private final Activity context;
    /**
     * getView reads each row's data from this field by position.
     */
    private final List<Car> list;

    // Constructor of CustomArrayAdapter class
    public MyCustomArrayAdapter(Activity context, List<Car> list) {
        super(context, R.layout.list_layout, list);
        this.context = context;
        this.list = list;
    }

    // casove optimalizovany listview - viewHolder princip
    static class ViewHolder {
        protected TextView text;
        protected TextView sub;
        protected ImageView imageview;
        protected RadioButton radioButton;
        protected RelativeLayout layout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        // A null convertView means no recycled row is available, so a new one is inflated and
        // given its own holder.
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // z List Item layoutu udelat view
            view = inflater.inflate(R.layout.list_layout, null);
            // naplnit nove view holdery pro lvi
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.imageview = (ImageView) view.findViewById(R.id.carthumbnail);
            viewHolder.text = (TextView) view.findViewById(R.id.label);
            viewHolder.text.setTextColor(Color.BLACK);
            viewHolder.sub = (TextView) view.findViewById(R.id.sub);
            viewHolder.sub.setTextColor(Color.GRAY);
            viewHolder.radioButton = (RadioButton) view.findViewById(R.id.radioButton);
            viewHolder.layout = (RelativeLayout) view.findViewById(R.id.listlayout);

            view.setTag(viewHolder);
            viewHolder.radioButton.setTag(list.get(position));
        } else {
            view = convertView;
            // Update tagy u radio button listu
            ((ViewHolder) view.getTag()).radioButton.setTag(list.get(position));
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        holder.text.setText(list.get(position).car_name);
        holder.sub.setText(list.get(position).car_category);

        // The checked state and background are both set on every call, because a reused row still
        // shows whatever the previous row left there.
        holder.radioButton.setChecked(list.get(position).isSelected());
        // ZMENA BACKGROUND RADIO BUTTON LISTU
        // nastaveni barvy pozadi podle vyberu
        if(list.get(position).isSelected()){
            holder.layout.setBackgroundColor(Color.LTGRAY);
        } else holder.layout.setBackgroundColor(Color.TRANSPARENT);

        holder.imageview.setImageResource(list.get(position).res_car_thumbnail);


        return view;
    }
}
