// Replacement for FunDapter's ExpandableFunDapter: an expandable list adapter that binds rows through BindDictionary.
package com.fennolio.fundapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.fennolio.fundapter.extractors.ChildExtractor;

import java.util.List;

public class ExpandableFunDapter<G, C> extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private final List<G> groups;
    private final BindDictionary<G> groupDictionary;
    private final BindDictionary<C> childDictionary;
    private final int groupLayout;
    private final int childLayout;
    private final ChildExtractor<G, C> childExtractor;

    public ExpandableFunDapter(Context context, List<G> groups, BindDictionary<G> groupDictionary,
            BindDictionary<C> childDictionary, int groupLayout, int childLayout,
            ChildExtractor<G, C> childExtractor) {
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.groupDictionary = groupDictionary;
        this.childDictionary = childDictionary;
        this.groupLayout = groupLayout;
        this.childLayout = childLayout;
        this.childExtractor = childExtractor;
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childExtractor.getChildrenCount(getGroup(groupPosition));
    }

    @Override
    public G getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public C getChild(int groupPosition, int childPosition) {
        return childExtractor.extractChild(getGroup(groupPosition), childPosition);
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(groupLayout, parent, false);
        groupDictionary.bind(row, getGroup(groupPosition), groupPosition);
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(childLayout, parent, false);
        childDictionary.bind(row, getChild(groupPosition, childPosition), childPosition);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
