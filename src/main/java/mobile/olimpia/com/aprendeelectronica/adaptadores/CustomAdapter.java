/*
 * Binds DataList items into rows of R.layout.list_design for a ListView, inflating a row only when
 * no recycled one is offered and caching its child views in a ViewHolder kept as the row's tag. On
 * each bind getView chooses an entrance animation by comparing the position with the previously
 * bound one. It then fills the texts and restyles the row according to the item's tipo string. The
 * author image carries its row position as a tag and routes its clicks to onClick, which reads
 * that tag back to find the item.
 */
package mobile.olimpia.com.aprendeelectronica.adaptadores;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import mobile.olimpia.com.aprendeelectronica.R;

public class CustomAdapter extends ArrayAdapter<DataList> implements View.OnClickListener {

    private ArrayList<DataList> dataSet;
    Context mContext;

    /**
     * Holds the child views found once per inflated row, so binding a recycled row skips every
     * findViewById lookup.
     */
    private static class ViewHolder {
        TextView txTitulo;
        TextView txtName;
        TextView likes;
        ImageView Autor;
        ImageView imgNext;
        ImageView imgLikes;
        RelativeLayout rl;
    }

    public CustomAdapter(ArrayList<DataList> data, Context context) {
        super(context, R.layout.list_design, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // The tag is the Integer position set on the author image in getView, so the cast holds
        // for clicks from those images; getItem then returns that row's item.
        int position=(Integer) v.getTag();
        DataList dataModel = getItem(position);

    }

    /**
     * Adapter-wide, not per row: it starts at -1 so the first bind, at position 0 or higher,
     * counts as moving down.
     */
    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DataList dataModel = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the ListView adds the returned row itself; attaching
            // here as well would fail.
            convertView = inflater.inflate(R.layout.list_design, parent, false);
            viewHolder.txTitulo = convertView.findViewById(R.id.TituloUnidad);
            viewHolder.txtName = convertView.findViewById(R.id.nombreAutor);
            viewHolder.likes = convertView.findViewById(R.id.cantLikes);
            viewHolder.Autor = convertView.findViewById(R.id.imgAutor);
            viewHolder.imgNext = convertView.findViewById(R.id.imgNext);
            viewHolder.imgLikes = convertView.findViewById(R.id.liks);
            viewHolder.rl = convertView.findViewById(R.id.relativList);
            // Storing the holder in the tag is what lets the else branch recover it when this row
            // is recycled.
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Scrolling down from row 5 to row 6 gives 6 > 5 and up_from_bottom; going back to row 4
        // gives 4 < 6 and down_from_top; lastPosition is then updated for the next bind.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        convertView.startAnimation(animation);
        lastPosition = position;

        viewHolder.txTitulo.setText(dataModel.getTitulo());
        viewHolder.txtName.setText(dataModel.getNameUser());
        // getLikes returns a String, so this calls setText(CharSequence) rather than treating the
        // value as a string resource id.
        viewHolder.likes.setText(dataModel.getLikes());
        viewHolder.Autor.setOnClickListener(this); // control para especificar a que imagen se dio click
        // Reset on every bind, because a recycled row's image still carries the position of the
        // item it showed before.
        viewHolder.Autor.setTag(position);

        // Each branch sets every field it relies on, because a recycled row may keep the settings
        // of another type; titles use size 20, the other rows the layout's 17. A tipo matching no
        // branch keeps whatever the recycled row last showed.
        if (dataModel.getTipo().equals("Examen")){
            viewHolder.Autor.setVisibility(View.VISIBLE);
            viewHolder.Autor.setImageResource(R.drawable.examen);
            viewHolder.txTitulo.setTextSize(17);
            viewHolder.likes.setVisibility(View.VISIBLE);
            viewHolder.txTitulo.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            viewHolder.imgNext.setVisibility(View.VISIBLE);
            viewHolder.imgLikes.setVisibility(View.VISIBLE);
        }
        else {
            if (dataModel.getTipo().equals("Titulo")){
                viewHolder.txTitulo.setTextSize(20);
                viewHolder.Autor.setImageResource(R.drawable.examen);
                viewHolder.Autor.setVisibility(View.GONE);
                viewHolder.txtName.setVisibility(View.GONE);
                viewHolder.likes.setVisibility(View.GONE);
                viewHolder.txTitulo.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                viewHolder.imgNext.setVisibility(View.INVISIBLE);
                viewHolder.imgLikes.setVisibility(View.INVISIBLE);
            }else{
                if (dataModel.getTipo().equals("Unidad")){
                    viewHolder.Autor.setVisibility(View.VISIBLE);
                    viewHolder.likes.setVisibility(View.VISIBLE);
                    viewHolder.Autor.setImageResource(R.drawable.nbook2);
                    viewHolder.txTitulo.setTextSize(17);
                    viewHolder.txTitulo.setTextColor(Color.BLACK);
                    viewHolder.imgNext.setVisibility(View.VISIBLE);
                    viewHolder.imgLikes.setVisibility(View.VISIBLE);
                }else{
                    if (dataModel.getTipo().equals("Video")){
                        viewHolder.Autor.setVisibility(View.VISIBLE);
                        viewHolder.likes.setVisibility(View.VISIBLE);
                        viewHolder.Autor.setImageResource(R.drawable.youtube_video);
                        viewHolder.txTitulo.setTextSize(17);
                        viewHolder.txTitulo.setTextColor(Color.BLACK);
                        viewHolder.imgNext.setVisibility(View.VISIBLE);
                        viewHolder.imgLikes.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Runs after every branch, so the user name never shows in any row. getTipo must not
        // return null, since equals is called on it above.
        viewHolder.txtName.setVisibility(View.GONE);

        // Return the completed view to render on screen
        return convertView;
    }
}
