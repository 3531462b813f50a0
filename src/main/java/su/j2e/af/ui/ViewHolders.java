/*
 * Base RecyclerView holder with helpers for its item view: inflating a layout into the parent,
 * checking the adapter position, and reading strings or views through the item's context.
 */
package su.j2e.af.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import su.j2e.af.function.ContextMenuConsumer;

public class ViewHolders {

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public BaseViewHolder(ViewGroup parent, int layout) {
            // attachToRoot is false because RecyclerView attaches the item view itself; the parent
            // still supplies the layout params.
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        public boolean hasAdapterPosition() {
            return getAdapterPosition() != RecyclerView.NO_POSITION;
        }

        public void withPosition(ContextMenuConsumer consumer) {
            // getAdapterPosition is NO_POSITION while the item is removed or its update is
            // pending, so the consumer runs only for a real position.
            if (hasAdapterPosition()) {
                consumer.accept(getAdapterPosition());
            }
        }

        public String getString(int resId) {
            return itemView.getContext().getString(resId);
        }

        public Context getContext() {
            return itemView.getContext();
        }

        protected <T extends View> T findView(int id) {
            return itemView.findViewById(id);
        }
    }
}
