// Stand-in for an action-sheet dialog library's item listener: the tapped item's text and index.
package ui.dialog.actionsheet.view.widget.list.listener;

public interface OnItemClickListener {
    void onItemClick(String item, int index);
}
