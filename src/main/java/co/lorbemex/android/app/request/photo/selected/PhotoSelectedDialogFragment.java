/*
 * Shows the photos picked for upload in a grid, with a send-or-cancel button and an add-more
 * button. onCreate builds the presenter, onCreateDialog wires the views and grid adapter, and
 * onResume starts the presenter, which sets the button modes through the view callbacks. The
 * adapter holds no list of its own: counts and items are read from the presenter each time, so
 * refreshPhotos only has to notify it. Each grid cell carries a remove listener keyed by the
 * photo's localId.
 */
package co.lorbemex.android.app.request.photo.selected;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.app.request.photo.source.PhotoSourceDialogFragment;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.image.ImageLoader;

public class PhotoSelectedDialogFragment extends BaseDialogFragment implements
        PhotoSelectedContract.PhotoSelectedView {

    private GridView gridView;
    private FancyButton sendButton;
    private FancyButton addMoreButton;
    private PhotoSelectedContract.PhotoSelectedPresenter presenter;
    private PhotoAdapter adapter;

    public static PhotoSelectedDialogFragment newInstance() {
        PhotoSelectedDialogFragment dialog = new PhotoSelectedDialogFragment();
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onCreateDialog, since the adapter and button clicks call into it.
        presenter = new PhotoSelectedPresenterImpl(getContext(),
                LocalRepository.getInstance(getContext(), ServiceLocator.getConfig()), this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_selected_photo;
        DialogBuilder titledBuilder = builder.setTitle(R.string.ujet_photo_title);
        titledBuilder.gravity = Gravity.CENTER;
        final Dialog dialog = titledBuilder
                .setCancelable(false)
                .build();

        // The send button gets its text and click action only in setSendMode, which runs once the
        // presenter starts.
        sendButton = dialog.findViewById(R.id.send);
        stylePrimaryButton(sendButton);

        addMoreButton = dialog.findViewById(R.id.add_more);
        stylePrimaryButton(addMoreButton);
        addMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.addMorePhotos();
            }
        });

        gridView = dialog.findViewById(R.id.grid_view);
        adapter = new PhotoAdapter(getActivity());
        gridView.setAdapter(adapter);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the buttons match the current selection after returning from
        // another screen.
        presenter.start();
    }

    @Override
    public boolean onScheduleFinished() {
        // Reports whether the fragment is still attached to an activity.
        return isAdded();
    }

    @Override
    public void onDismissRequested() {
        // Goes through the presenter, which drops the selection before closing.
        presenter.cancelSelection();
    }

    @Override
    public void closeView() {
        dismiss();
    }

    @Override
    public void setSendMode(boolean sendMode) {
        // Photos present gives a primary Send button that sends; none gives an outline Cancel
        // button that drops the selection. The click listener is replaced on every call.
        if (sendMode) {
            stylePrimaryButton(sendButton);
            sendButton.setText(getActivity().getString(R.string.ujet_common_send));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.sendPhotos();
                }
            });
        } else {
            styleOutlineButton(sendButton);
            sendButton.setText(getActivity().getString(R.string.ujet_common_cancel));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.cancelSelection();
                }
            });
        }
    }

    @Override
    public void setAddMoreEnabled(boolean enabled) {
        addMoreButton.setEnabled(enabled);
    }

    @Override
    public void refreshPhotos() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showPhotoSourceDialog() {
        // Without a fragment manager there is nothing to show the dialog on.
        if (getFragmentManager() == null) {
            return;
        }

        PhotoSourceDialogFragment.newInstance().show(getFragmentManager(), "PhotoSourceDialogFragment");
    }

    final class PhotoAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        PhotoAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private Media getMedia(int position) {
            return presenter.getPhoto(position);
        }

        @Override
        public int getCount() {
            return presenter.getPhotoCount();
        }

        @Override
        public Object getItem(int position) {
            return getMedia(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are photo localIds, not positions.
            return presenter.getPhoto(position).localId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            PhotoViewHolder holder;

            // New cell: inflate it, size it to a square one column wide, and attach a holder with
            // its own remove listener; recycled cells reuse both.
            if (view == null) {
                view = (RelativeLayout) inflater.inflate(R.layout.ujet_layout_photo_request, null);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        gridView.getColumnWidth(),
                        gridView.getColumnWidth(), -1);
                view.setLayoutParams(params);

                holder = new PhotoViewHolder();
                holder.image = view.findViewById(R.id.imageView);

                holder.removeButton = view.findViewById(R.id.removeButton);
                holder.removeListener = new RemovePhotoListener(this);
                holder.removeButton.setOnClickListener(holder.removeListener);

                view.setTag(holder);
            } else {
                holder = (PhotoViewHolder) view.getTag();
            }

            Media media = getMedia(position);
            // No media for this position, so a recycled cell keeps whatever it showed before.
            if (media == null) {
                return view;
            }
            // Rebinds the reused listener to this cell's photo, so a remove tap targets the photo
            // now shown.
            holder.removeListener.position = media.localId;
            // The thumbnail is loaded with disk saving turned off.
            ImageLoader.with(context).load(media.thumbnailFilename).disableDiskSave().into(holder.image);
            return view;
        }
    }

    /**
     * One per cell, rebound on each getView; position holds a localId and is passed to removePhoto
     * as such.
     */
    final class RemovePhotoListener implements View.OnClickListener {
        private PhotoAdapter adapter;
        private int position;

        private RemovePhotoListener(PhotoAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            presenter.removePhoto(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stored in the cell's tag so recycled cells skip the view lookups.
     */
    final class PhotoViewHolder {
        ImageView image;
        ImageButton removeButton;
        RemovePhotoListener removeListener;
    }
}
