/*
 * A grid adapter over a list of image file paths, where each cell shows the decoded image, its
 * file name, a delete button and a share button. The same list object is passed to ArrayAdapter
 * and kept in paths, so removing from paths changes what the grid counts and draws. Delete asks
 * for confirmation, removes the MediaStore row, drops the path by index and refreshes the grid. It
 * can then show an interstitial ad. Share launches an ACTION_SEND intent carrying a file Uri.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Raw ArrayAdapter whose items are path strings; getView and remove cast or read them as String.
 */
public class CreationAdapter extends ArrayAdapter {
    /**
     * Reassigned on each getView call, so it refers to the holder of the cell being bound only
     * during that call.
     */
    ViewHolder holder;
    Context context;
    List<String> paths;
    LayoutInflater inflater;
    /**
     * Set to the path of the position most recently bound; the click listeners read
     * paths.get(position) instead.
     */
    private String currentPath;

    public CreationAdapter(Context context, int resource, List path) {
        super(context, resource, path);
        this.context = context;
        this.paths = path;
        inflater = LayoutInflater.from(context);
    }

    // Removes the file's MediaStore entry, retrying with the absolute path if the canonical one matched nothing.
    public void deleteFromMediaStore(final ContentResolver contentResolver, final File file) {
        // The canonical path resolves symlinks and "." or ".." segments; if resolving fails with
        // IOException the absolute path is used instead.
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        Uri filesUri = MediaStore.Files.getContentUri("external");
        // delete returns the number of rows removed, so 0 means no row's _data matched the
        // canonical path, for example when the file was recorded under a symlinked location.
        if (contentResolver.delete(filesUri, "_data=?", new String[]{canonicalPath}) == 0) {
            String absolutePath = file.getAbsolutePath();
            // The retry is skipped when both paths are the same string, because the same query
            // would match nothing again.
            if (!absolutePath.equals(canonicalPath)) {
                contentResolver.delete(filesUri, "_data=?", new String[]{absolutePath});
                // The scan broadcast is sent only in this retry branch and carries the Files table
                // Uri.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, filesUri));
            }
        }
    }

    /**
     * Removes the first equal path from the list, deletes the file on disk without touching
     * MediaStore, ignores whether the delete succeeded, and then redraws.
     */
    public void deleteFile(String str) {
        this.paths.remove(str);
        new File(str).delete();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when no recycled one is offered; its child views are looked up
        // once and kept in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.mycreation_gridadpater, null);
            holder.image = convertView.findViewById(R.id.myImage);
            holder.delete = convertView.findViewById(R.id.delete);
            holder.shareButton = convertView.findViewById(R.id.sharebutton);
            holder.textView = convertView.findViewById(R.id.textview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The file name and both click listeners are bound on every call, so a recycled view
        // shows and acts on its current position.
        this.currentPath = this.paths.get(position);
        // Everything after the last "/" is shown, so "/a/b/pic.jpg" shows "pic.jpg"; a path with
        // no "/" gives lastIndexOf -1 and shows the whole string.
        String name = this.currentPath.substring(this.currentPath.lastIndexOf("/") + 1);
        holder.textView.setText(name);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreationAdapter.this.context);
                builder.setTitle("Sure to Delete ?");
                builder.setCancelable(true);
                builder.setPositiveButton(context.getString(R.string.some_dialog_title_btn_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // position was captured when the cell was bound, but the path is read
                            // from the list at click time; if the file no longer exists, nothing
                            // is removed and the dialog just closes.
                            if (new File(CreationAdapter.this.paths.get(position)).exists()) {
                                CreationAdapter.this.deleteFromMediaStore(CreationAdapter.this.context.getContentResolver(), new File(CreationAdapter.this.paths.get(position)));
                                Toast.makeText(CreationAdapter.this.context, "Image deleted", Toast.LENGTH_SHORT).show();
                                // Removal is by index and is followed by notifyDataSetChanged so
                                // the grid redraws without the item.
                                CreationAdapter.this.paths.remove(position);
                                CreationAdapter.this.notifyDataSetChanged();

                                if (AppConfig.interstitialAd.isLoaded()) {
                                    AppConfig.interstitialAd.show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(context.getString(R.string.some_dialog_title_btn_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create();
                builder.show();
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String str = CreationAdapter.this.paths.get(position);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(str)));
                    Intent intent2 = new Intent(intent);
                    intent2.putExtra(Intent.EXTRA_INITIAL_INTENTS, "Share image using");
                    Toast.makeText(CreationAdapter.this.getContext(), "Share Image", Toast.LENGTH_SHORT).show();
                    // If no activity handles the intent, startActivity throws and the catch below
                    // prints it.
                    CreationAdapter.this.getContext().startActivity(intent2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The file is decoded at full size on the calling thread on every bind; a failed decode
        // yields null, which clears the image.
        holder.image.setImageBitmap(BitmapFactory.decodeFile(paths.get(position)));

        return convertView;
    }

    /**
     * Routes ArrayAdapter.remove to deleteFile, so removing an item also deletes its file; a
     * non-String argument throws ClassCastException.
     */
    @Override
    public void remove(Object object) {
        deleteFile((String) object);
    }

    /**
     * Caches the four child views of one inflated cell so recycled cells skip findViewById.
     */
    private class ViewHolder {
        ImageView image;
        public ImageView delete;
        public ImageView shareButton;
        public TextView textView;
    }
}
