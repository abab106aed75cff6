/*
 * Feeds a two-level expandable list: each group is a catalog node and each child is one of its
 * sublevels, with group and child ids taken from their positions. Group rows show the reference
 * and name, and add a formatted count of objects summed over all sublevels when that count is
 * above zero. Child rows show the sublevel's name followed by one clickable line per object;
 * tapping a line opens a chooser to send an e-mail addressed to that object's reference, with the
 * sublevel's full name in the message body.
 */
package app.catalog.ui;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.catalog.CatalogNode;
import app.catalog.ObjectNode;
import app.catalog.SublevelNode;

import com.calmenia.mbc_collection.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

public final class SharedObjectsAdapter extends BaseExpandableListAdapter {
		
	public final List<CatalogNode> groups;
	public final LayoutInflater inflater;
	public final Context context;
	
	public SharedObjectsAdapter(Context context, ArrayList<?> groups) {
		// The list is cast unchecked and kept by reference, so later changes to it show through
		// the adapter.
		this.groups = (ArrayList<CatalogNode>)groups;
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}	
	
	public final boolean hasStableIds() {
		return true;
	}

	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public final long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	public final Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).sublevels.get(childPosition);
	}
	
	public final int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).sublevels.size();
	}

	public final Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public final int getGroupCount() {
		return groups.size();
	}

	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		CatalogNode group = groups.get(groupPosition);
		View row = convertView;
		
		if (row == null) {
			row = inflater.inflate(R.layout.shared_object_catalog_row, null);
		}

		TextView name = (TextView)row.findViewById(R.id.name);
		TextView description = (TextView)row.findViewById(R.id.description);
		
		// Rows may be recycled, so the plain reference is set first and only replaced when there
		// are objects to count.
		name.setText(group.reference);
		description.setText(group.name);
		
		// Get the number of objects in the group. The value is displayed only when there is at least 1 object.
		int nbObjects = 0;
		// For example, sublevels holding 2 and 3 objects give a count of 5.
		for (SublevelNode sublevelNode:group.sublevels) {
			nbObjects += sublevelNode.objects.size();
		}
				
		if (nbObjects > 0) {
			name.setText(group.reference + " - " + MessageFormat.format(context.getString(R.string.my_shared_objects_nb_contact), nbObjects));
		}
		
		return row;
	}

	public final View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
		SublevelNode item = groups.get(groupPosition).sublevels.get(childPosition);
		View row = convertView;
		
		if (row == null) {
			row = inflater.inflate(R.layout.shared_object_list_row, null); 
		}

		TextView name = (TextView)row.findViewById(R.id.name);
		TextView description = (TextView)row.findViewById(R.id.description);
		
		name.setText(item.reference);
		
		// Build the text paragraph; it contains one link for each object of the sublevel.
		int[] spanStart = new int[item.objects.size()];
		int[] spanEnd = new int[item.objects.size()];
		// text keeps the full name; it goes into the e-mail body even when the shown paragraph is
		// shortened.
		final StringBuilder stringBuilder = new StringBuilder(item.name);
		final String text = stringBuilder.toString();

		// Shortening only happens when there is at least one object; a 150-character name becomes
		// its first 100 characters, "..." and a line break before the object lines.
		if (stringBuilder.length() > 100 && item.objects.size() > 0) {
			// If the description is more than 100 chars long, truncate it and add "..."
			stringBuilder.setLength(0);
			stringBuilder.append(text.substring(0, 100) + "...\n"); 
		}

		// Append one line per object, so each one can get its own link.
		int i = 0;
		for (ObjectNode selectedObject:item.objects) {
			stringBuilder.append("\n");
			// Each object adds a line break, its name and another line break, so names are
			// separated by blank lines; the offsets bracket just the name, e.g. with 10 characters
			// before it, "Ann" gets the line break at 10 and spans 11 to 14.
			spanStart[i] = stringBuilder.length();
			// The span covers the appended name.
			spanEnd[i] = stringBuilder.length() + selectedObject.name.length();
			stringBuilder.append(selectedObject.name);
			stringBuilder.append("\n");
			i += 1;
		}

		SpannableStringBuilder s = new SpannableStringBuilder(stringBuilder.toString());
		for (i=0; i<item.objects.size(); i++) {
			// Each span captures its own object's reference as the recipient address.
			final String email = item.objects.get(i).reference;
			final ClickableSpan cs = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("plain/text");  
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.title_email));
					intent.putExtra(android.content.Intent.EXTRA_TEXT, 
									context.getString(R.string.welcome_email) + text +
									context.getString(R.string.msg_email));
					context.startActivity(Intent.createChooser(intent, "Send mail..."));
				}
				
			};
 			// Offsets line up with the builder text because the spannable copy holds exactly the
 			// same characters.
 			s.setSpan(cs, spanStart[i], spanEnd[i], 0);
		}

		description.setText(s);
		// Without LinkMovementMethod, taps on the description would not reach the clickable spans.
		description.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Sublevels without objects are shown in dark gray, others in black; both views are set
		// each time so recycled rows do not keep an old color.
		int textColorResId = 0 >= item.objects.size() ? R.color.color_dark_gray: android.R.color.black;
		name.setTextColor(ContextCompat.getColor(context, textColorResId));
		description.setTextColor(ContextCompat.getColor(context, textColorResId));
		
		return row;
	}
}
