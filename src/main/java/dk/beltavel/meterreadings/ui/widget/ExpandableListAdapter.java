package dk.beltavel.meterreadings.ui.widget;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list adapter holding groups with a header of type G and children of type C.
 * Subclasses supply the group and child views.
 */
public abstract class ExpandableListAdapter<G, C> extends BaseExpandableListAdapter {

	private List<G> headers = new ArrayList<G>();
	private List<List<C>> children = new ArrayList<List<C>>();

	public ExpandableListAdapter(Context context) {
	}

	public void addGroup(G header, List<C> groupChildren) {
		headers.add(header);
		children.add(groupChildren);
		notifyDataSetChanged();
	}

	public G getGroupHeader(int groupPosition) {
		return headers.get(groupPosition);
	}

	@Override
	public List<C> getGroup(int groupPosition) {
		return children.get(groupPosition);
	}

	@Override
	public C getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public int getGroupCount() {
		return headers.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The list expands its first group even when a meter has no readings
		return groupPosition < children.size() ? children.get(groupPosition).size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
