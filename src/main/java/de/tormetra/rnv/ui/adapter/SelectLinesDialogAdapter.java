/*
 * Backs a checkbox list of lines and keeps selectedItems, the IDs the user has ticked; each row
 * shows lineBeforeText plus the line ID, and an icon. The constructor seeds the selection from an
 * earlier filter, keeping only IDs that exist among the available lines, and wires an external
 * "all lines" checkbox that replaces the whole selection at once. Row clicks go through selectItem
 * and deselectItem, which keep that checkbox in step via resetCheckBox. A click on the box calls
 * notifyDataSetChanged so getView redraws every row from selectedItems, and callers read the
 * result with getSelectedItems.
 */
package de.tormetra.rnv.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Line;
import de.tormetra.tafdroid.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Adapter to switch between all Lines and selected Lines
 */
public class SelectLinesDialogAdapter extends ArrayAdapter<Line> {

    private Context context;
    /**
     * IDs of ticked lines; this is replaced by a new list whenever the all-lines box is clicked,
     * so callers should re-read getSelectedItems instead of holding on to an earlier list.
     */
    private List<String> selectedItems;
    private List<Line> allAvailableLines;
    private String lineBeforeText;
    final CheckBox allLinesBox;

    public SelectLinesDialogAdapter(Context context, final List<Line> allAvailableLines, List<String> oldLineFilter, CheckBox allLinesBox, String lineBeforeText) {
        super(context, R.layout.line_view, allAvailableLines);
        this.context=context;
        this.allAvailableLines = allAvailableLines;
        this.lineBeforeText = lineBeforeText;

        // erstellt eine Liste der Linien ID's, die in der Tagesliste enthalten sind
        selectedItems = new ArrayList<>();
        for(String s : oldLineFilter){
            Line tmpLine = findLine(s, allAvailableLines);
            if(tmpLine != null){
                selectedItems.add(s);
            }
        }


        this.allLinesBox = allLinesBox;
        // The box starts checked only when the counts match, i.e. every available line is
        // selected.
        this.allLinesBox.setChecked(selectedItems.size()==allAvailableLines.size());
        this.allLinesBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box's checked state after the click decides: checked selects every line ID,
                // unchecked clears the selection.
                if ((view instanceof CheckBox) && ((CheckBox) view).isChecked()) {
                    selectedItems = convertLineListInStringList(allAvailableLines);
                }else{
                    selectedItems = new ArrayList<>();
                }
                // Redraws all rows so each row checkbox matches the replaced selection.
                SelectLinesDialogAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     *
     * @param lineID    erwartete ID der Linie
     * @param lines     Liste aller TagesLinien
     * @return          Linie falls diese in der Tagesliste enthalten ist sonst null
     */
    private Line findLine(String lineID, List<Line> lines) {
        // Linear search by ID; StringUtils.equals treats two nulls as equal and a single null as
        // unequal.
        for(Line line : lines){
            if(StringUtils.equals(lineID, line.getID())){
                return line;
            }
        }
        return null;
    }

    /**
     *
     * @param lineList  Liste aller selectierter TagesLinien
     * @return          Liste der selectierten Linien ID's
     */
    private List<String> convertLineListInStringList(List<Line> lineList) {
        List<String> selectedItemsAsString = new ArrayList<String>();
        for(Line line : lineList){
            selectedItemsAsString.add(line.getID());
        }
        return selectedItemsAsString;
    }

    public List<String> getSelectedItems() {
        return selectedItems;
    }

    /**
     * marks line as selected in line list
     * @param tmpItem ID of the line
     */
    private void selectItem(String tmpItem) {
        // Adds without a duplicate check; the row checkbox only calls this after it has turned
        // checked.
        selectedItems.add(tmpItem);
        resetCheckBox();
    }

    /**
     * marks line as unselected in line list
     * @param tmpItem ID of the line
     */
    private void deselectItem(String tmpItem) {
        // Removes only the first occurrence; a missing ID is logged and the all-lines box is left
        // unchanged.
        int index = selectedItems.indexOf(tmpItem);

        if(index >= 0){
            selectedItems.remove(index);
            resetCheckBox();
        }else{
            Log.e("deselectItem", tmpItem + " not exit!");
        }
    }

    /**
     * checks or unchecks the "all lines" checkbox
     */
    private void resetCheckBox() {
        // Compared by count, so the box is ticked once at least as many IDs are selected as there
        // are lines.
        if ( selectedItems.size() >=allAvailableLines.size()){
            allLinesBox.setChecked(true);
        } else {
            allLinesBox.setChecked(false);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        // Only a new row is inflated and gets its two child views cached; recycled rows reuse the
        // ViewHolder stored in the tag.
        if(convertView == null) {
            //noinspection ConstantConditions
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.line_view, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
            viewHolder.imageView= (ImageView)convertView.findViewById(R.id.image);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final String tmpLine = allAvailableLines.get(position).getID();
        viewHolder.checkBox.setText(lineBeforeText + tmpLine);
        // State is set from selectedItems on every bind because a recycled row still shows the
        // previous line's state.
        viewHolder.checkBox.setChecked(selectedItems.contains(tmpLine));
        final ViewHolder holder = viewHolder;
        // The listener is replaced on every bind so a recycled row acts on its current line ID;
        // isChecked is read after the click has already toggled the box.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.checkBox.isChecked()){
                    selectItem(tmpLine);
                } else {
                    deselectItem(tmpLine);
                }
            }
        });

        // id stays 0 when the icon name is empty, and getIdentifier also returns 0 when no
        // drawable has that name.
        int id = 0;
        // Dashes become underscores so the name can match a resource name; e.g. "s-1.png" becomes
        // "s_1.png", and the pattern below removes everything from the first dot, leaving "s_1".
        String baseName = StringUtils.replace(allAvailableLines.get(position).getIcon(), "-", "_");
        if (!StringUtils.isEmpty(baseName)) {
            // strip the file extension and look up the drawable with that name
            baseName = StringUtils.removePattern(baseName, "[.]{1}.*");
            id = context.getResources().getIdentifier(baseName.toLowerCase(), "drawable",
                    context.getApplicationContext().getPackageName());
        }

        viewHolder.imageView.setVisibility(View.VISIBLE);
        viewHolder.imageView.setImageResource(id);
        
        return convertView;
    }

    private class ViewHolder {
        CheckBox checkBox;
        ImageView imageView;
    }

}
