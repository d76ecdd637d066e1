/*
 * Lists Line objects in a ListView, keeping the child views of each row in a holder stored on the
 * recycled view. Rows whose line type is "LEER" appear as empty, black, unclickable spacers; all
 * others show the line ID and an icon looked up at runtime from the line's icon name. setLines
 * swaps the list and refreshes the view.
 */
package de.tormetra.rnv.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Line;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Adapter für eine Liste von Linien. Das Bild einer Linie wird über ihren Icon-Namen bestimmt.
 */
public class LineListAdapter extends BaseAdapter {
	
	private List<Line> lines = null;
	private Context context;
	
	public LineListAdapter(Context context, List<Line> lines) {
		this.lines = lines;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return lines.size();
	}
	
	@Override
	public Object getItem(int position) {
		return lines.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_station_classes_item, parent, false);
			
			holder = new ViewHolder();
			holder.textView = (TextView)convertView.findViewById(R.id.stationClassText);
			holder.icon = (ImageView)convertView.findViewById(R.id.stationClassImage);
			
			// The tag lets a recycled view skip the child lookups on later calls.
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Line line = lines.get(position);
		if (StringUtils.equals("LEER", line.getLineType())) {
			// Both branches reset background, clickability or visibility, since a recycled view
			// may come from the other kind of row.
			convertView.setBackgroundColor(Color.BLACK);
			convertView.setClickable(false);
			holder.textView.setVisibility(View.INVISIBLE);
			holder.icon.setVisibility(View.INVISIBLE);
		} else {
			convertView.setBackgroundResource(R.drawable.selector_list_item);
			holder.textView.setVisibility(View.VISIBLE);
			holder.textView.setText(line.getID());
			
			int icon = 0;
			// Turns the icon name into a drawable name: dashes become underscores, everything from
			// the first dot on is dropped, then it is lowercased, e.g. "Tram-5.png" becomes
			// "tram_5". An empty name or an unknown drawable leaves 0, which shows no image.
			String baseName = StringUtils.replace(line.getIcon(), "-", "_");
			if (!StringUtils.isEmpty(baseName)) {
				baseName = StringUtils.removePattern(baseName, "[.]{1}.*");
				icon = context.getResources()
						.getIdentifier(
								baseName.toLowerCase(),
								"drawable",
								context.getApplicationContext().getPackageName());
			}
			holder.icon.setImageResource(icon);
			holder.icon.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	public void setLines(List<Line> lines) {
		this.lines = lines;
		notifyDataSetChanged();
	}
	
	private class ViewHolder {
		TextView textView;
		ImageView icon;
	}
	
}
