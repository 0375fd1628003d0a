/*
 * Lets the user browse directories, starting from the app's download directory, and return a
 * writable one as the "dir" result. listFiles does the core work: it records currentPath and
 * refreshes the free space, the writability label and the confirm button. It then lists the
 * subdirectories, with the parent first as a ".." row, in a new adapter. Tapping a row calls
 * listFiles again. Listing starts only once storage permission is settled, and currentPath is kept
 * across recreation.
 */
package com.melrolin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolin.utils.Misc;
import com.squareup.phrase.Phrase;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ActivityDirectoryPicker extends AppCompatActivity {

	/**
	 * dirs holds the rows, parent first when one exists. path is the directory shown and is used
	 * to spot the ".." row.
	 */
	class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

		private final List<File> dirs;
		private final File path;

		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			public final ImageView icon;
			public final TextView text;

			public ViewHolder(View v) {
				super(v);
				icon = v.findViewById(R.id.imageView);
				text = v.findViewById(R.id.textView);
				text.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// The adapter position indexes dirs, so a tap moves into that subdirectory or, on
				// the first row, up to the parent.
				listFiles(dirs.get(getAdapterPosition()));
			}
		}

		public ListAdapter(List<File> arrayList, File path) {
			dirs = arrayList;
			this.path = path;
		}

		@Override
		public int getItemCount() {
			return dirs.size();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// The row equal to the parent shows ".." and keeps the icon's layout visibility; every
			// other row shows its name and makes the icon visible.
			if (dirs.get(position).equals(path.getParentFile())) {
				holder.text.setText("..");
			} else {
				holder.text.setText(dirs.get(position).getName());
				holder.icon.setVisibility(View.VISIBLE);
			}
		}

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_directorypicker, parent, false);
			return new ViewHolder(v);
		}
	}

	/**
	 * Request code 248 links the permission request in onCreate to the result handled in
	 * onRequestPermissionsResult.
	 */
	private final int PERMISSIONS_REQUEST_STORAGE = 248;

	//UI
	private RecyclerView recyclerView;
	private TextView currentPathTextView, writableTextView, spaceTextView;
	private ImageButton checkImage;

	// data
	private File currentPath;
	/**
	 * Stays null if construction fails in onCreate; the free space text is then left blank.
	 */
	private StatFs statFs = null;

	private void listFiles(final File path) {
		currentPath = path;

		String freeSpace = null;
		if (statFs != null)
			try {
				// restat points the shared StatFs at the new path. The long casts avoid int
				// overflow: 4096-byte blocks times 1,000,000 available gives 4,096,000,000, which
				// is past the int maximum.
				statFs.restat(path.toString());
				long availableBytes = (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
				freeSpace = android.text.format.Formatter.formatShortFileSize(getApplicationContext(), availableBytes);
			} catch (Exception e) {
				e.printStackTrace();
			}

		// Misc.canWrite decides the label's visibility and whether the button gets a listener,
		// while the button's enabled state comes from File.canWrite.
		boolean canWrite = Misc.canWrite(path);
		boolean notCanWrite = !path.canWrite();

		DocumentFile documentFile = DocumentFile.fromFile(path);
		boolean notCanWrite2 = !documentFile.canWrite();

		writableTextView.setVisibility(canWrite ? View.INVISIBLE : View.VISIBLE);
		currentPathTextView.setText(path.toString());
		checkImage.setEnabled(path.canWrite());
		// Phrase fills the free_space key of the localized template with the formatted size.
		spaceTextView.setText(freeSpace == null ? "" :
				Phrase.from(getString(R.string.directory_picker_free_space))
						.put("free_space", freeSpace).format());
		// A directory that is not writable gets a null listener, so a listener left from an
		// earlier directory cannot return a path.
		if (canWrite)
			checkImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent returnIntent = new Intent();
					// Picking the MelrolinDownloads folder itself returns its parent, so
					// /sdcard/MelrolinDownloads yields /sdcard.
					if (path.getName().equals("MelrolinDownloads"))
						returnIntent.putExtra("dir", path.getParent().toString());
					else
						returnIntent.putExtra("dir", path.toString());
					// Returns RESULT_OK with the chosen path in the "dir" extra, then closes the
					// picker.
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			});
		else
			checkImage.setOnClickListener(null);
		// The filter keeps only directories. listFiles returns null for an unreadable path, which
		// gives an empty list.
		File[] dirList = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		LinkedList<File> ar = dirList != null ? new LinkedList(Arrays.asList(dirList)) : new LinkedList<>();
		for (File file : ar) {
		}
		// A root has no parent, so it gets no ".." row.
		if (path.getParentFile() != null)
			ar.addFirst(path.getParentFile());

		// Each call sets a new layout manager and adapter, so the whole list is rebuilt for the
		// new path.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(new ListAdapter(ar, path));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Both the granted and the denied branch list the download directory; a saved currentpath
		// is not used on this path.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					listFiles(App.getInstance().getDownloadDir());
				} else {
					// permission denied, can't do much...
					listFiles(App.getInstance().getDownloadDir());
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory_picker);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setSubtitle(R.string.directory_picker_subtitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recyclerView = findViewById(R.id.recyclerview);
		currentPathTextView = findViewById(R.id.textView8);
		writableTextView = findViewById(R.id.textView7);
		spaceTextView = findViewById(R.id.textView9);
		checkImage = findViewById(R.id.imageButton);

		try {
			// Built once on the download directory; listFiles re-targets it with restat on each
			// move.
			statFs = new StatFs(App.getInstance().getDownloadDir().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// onCreate lists a directory only when permission is already granted; otherwise listing
		// waits for the permission result.
		int permissionCheck =
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// request permissions for storage, if needed
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSIONS_REQUEST_STORAGE);
		} else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// permission is ok, continue
			if (savedInstanceState != null && savedInstanceState.getString("currentpath") != null) {
				// After recreation, browsing resumes at the saved path rather than the download
				// directory.
				listFiles(new File(savedInstanceState.getString("currentpath")));
			} else {
				listFiles(App.getInstance().getDownloadDir());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// currentPath is null until the first listing, for example while the permission prompt is
		// open, so nothing is saved then.
		if (currentPath != null)
			outState.putString("currentpath", currentPath.toString());
	}
}
