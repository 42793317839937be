/*
 * Shows a Facebook album's photos in a checkable grid and opens the checked ones in
 * ActivityPreviewImages. A background thread pages through the album with Graph API requests of at
 * most five photos each. For each photo it picks a full-size and a thumbnail source, then hands a
 * PhotoItem to a main-thread Handler that adds it to the grid adapter. Progress and the reload
 * button are updated through runOnUiThread. The loader sits in a static field shared by all
 * instances, so a new load or a print interrupts whichever loader is current, while ownLoadThread
 * lets onDestroy stop only the one this instance started.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.crash.CrashReporter;
import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.CheckableImageView;
import com.torrofen.printhand.ui.widget.PhotoGridAdapter;
import com.torrofen.printhand.ui.widget.PhotoItem;

public class FacebookAlbumFragment extends Fragment {
	
    GridView gridView;

    ProgressBar progressBar;

    Button reloadButton;
    
    ImageButton markAllButton;
    
    TextView markedText;
    
    PhotoGridAdapter adapter;

    TextView loadingText;

    View rootView;
    
    /**
     * Expected photo count from the "count" argument. It bounds the paging and is the denominator
     * for the progress and marked labels.
     */
    int totalCount;
    
    private ActivityBase activity;
    
    /**
     * Shared by all instances: the last loader started by any of them.
     */
    private static Thread loadThread;

    /** The loader started by this instance, interrupted when the fragment is destroyed. */
    private Thread ownLoadThread;

    boolean tabletMode;
    
    boolean showVerticalToolbar;

	public long getAlbumId() {
		return getArguments().getLong("albumId");
	}
	
	public boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
    private View.OnClickListener printClickListener =  new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((ActivityBase)getActivity()).showProgressMessage(
            		FacebookAlbumFragment.this.getResources().getString(R.string.label_processing));
            // Runs off the main thread, and every UI step is posted back with runOnUiThread. When
            // something is checked, the current loader is interrupted before the preview opens,
            // and the adapter's checked names are passed as the "image_url" extra with type
            // "facebook".
            new Thread() {
            	@Override
            	public void run() {
            		ArrayList<Long> ids = adapter.getCheckedIds();
            		final ArrayList imageUrls = adapter.getCheckedNames();
            		if (ids.size() == 0) {
                		getActivity().runOnUiThread(new Runnable() {
                			public void run() {
        	                   ((ActivityBase)getActivity()).dismissProgress();
        	                   Toast.makeText(getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
                			}
                		});
                	} else {
                		getActivity().runOnUiThread(new Runnable() {
                			public void run() {
                				loadThread.interrupt();
                				final Intent intent = new Intent();
                				intent.setClass(getActivity(), ActivityPreviewImages.class);
        		                intent.putExtra("type", "facebook");
        		                intent.putExtra("image_url", imageUrls);
        		                FacebookAlbumFragment.this.startActivity(intent);
        	                    ((ActivityBase)getActivity()).dismissProgress();
                			}
                		});
                	}
            	}
            }.start();
        }
    };
    
    private View.OnClickListener markAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Checked state lives in the adapter's items, so the grid is redrawn to show it, and
        	// the label and button follow the new count.
        	adapter.setAllChecked(true);
        	gridView.invalidateViews();
        	updateMarkedCount();
        }
    };
    
    private View.OnClickListener unmarkAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	adapter.setAllChecked(false);
        	gridView.invalidateViews();
        	updateMarkedCount();
        }
    };
    
	private class PhotoItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The view and its PhotoItem are set to the same value, so the grid and the adapter's
            // checked count stay in agreement.
            CheckableImageView ci = (CheckableImageView) view;
            boolean b = !ci.isChecked();
            ci.setChecked(b);
            PhotoItem photoItem = (PhotoItem) adapter.getItem(position);
            photoItem.setChecked(b);
            updateMarkedCount();
        }
    }

	@Override
	public void onDestroy() {
		// Interrupts only this instance's loader. The shared field is cleared only if it still
		// points at that loader, so a loader started later by another instance stays reachable.
		if (ownLoadThread != null) {
			ownLoadThread.interrupt();
			if (loadThread == ownLoadThread) {
				loadThread = null;
			}
			ownLoadThread = null;
		}
		// With adapter null, photo messages still queued are dropped by photoHandler, and
		// updateMarkedCount does nothing.
		adapter = null;
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        gridView = null;	
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(activity == null) {
			activity = (ActivityFacebook) getActivity();
		}
		// On phones the activity closes when there is no current token or it is expired, as
		// reported by getChildFragmentManager().
		if(!tabletMode && (com.facebook.AccessToken.getCurrentAccessToken() == null || com.facebook.AccessToken.getCurrentAccessToken().isExpired())) {
			activity.finish();
		}
	}

	private void updateToolbar(int orientation) {
		// The vertical toolbar is used only on phones in landscape. markedText and markAllButton
		// are pointed at the visible toolbar's views so later count updates land there.
		showVerticalToolbar = (tabletMode == false) && orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		View toolbarV = rootView.findViewById(R.id.image_toolbar_v);
		View toolbarH = rootView.findViewById(R.id.image_toolbar_h);

		if (showVerticalToolbar) {
			toolbarV.setVisibility(View.VISIBLE);
			toolbarH.setVisibility(View.GONE);
			markedText = (TextView) rootView.findViewById(R.id.text_marked_v);
			markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_v);
		} else {
			toolbarV.setVisibility(View.GONE);
			toolbarH.setVisibility(View.VISIBLE);
			markedText = (TextView) rootView.findViewById(R.id.text_marked_h);
			markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_h);
		}
		updateMarkedCount();
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
		if(tabletMode == false) {
			updateToolbar(newConfig.orientation);
		}
    }
	
	private void updateMarkedCount() {
		if(markedText != null && adapter != null) {
			int markedCount = adapter.getCheckedCount();
			markedText.setText(
					String.format(
							getResources().getString(R.string.label_marked), 
							markedCount, 
							totalCount));
			// Once every photo is checked the button switches to unmarking. For example, 12 of 12
			// checked shows the ok icon and a click clears all, while 11 of 12 marks all. With
			// totalCount 0 and nothing checked the counts also match.
			markAllButton.setOnClickListener(markedCount == totalCount ? unmarkAllClickListener : markAllClickListener);
			markAllButton.setImageResource(markedCount == totalCount ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
		}
	}
	
    private void loadPhotos() {
    	if(reloadButton != null) {
    		reloadButton.setEnabled(false);
    	}
    	
    	// The loader in the shared field may belong to another instance. Once a loader is
    	// interrupted its inner loop handles no more photos, so currentCount stays 0 for the next
    	// page and the outer loop ends.
    	if(loadThread != null) {
    		loadThread.interrupt();
    	}
    	
    	loadThread = new Thread() {

			@Override
    		public void run() {
    			int sum = 0;
    			int currentCount = 0;
    			while (true) {
    				// Pages by offset. With totalCount 12 the requests are offset 0 limit 5,
    				// offset 5 limit 5, then offset 10 limit 2; start then reaches 12, and the
    				// loop ends only after progress has shown 100%, which hides the bar.
    				final int start = sum;
    				showProgress(start, totalCount);
						
    				if (start >= totalCount) {
    					break;
    				}
    				
    				Bundle params = new Bundle();
    				int limit = totalCount - start <= 5 ? totalCount - start : 5;
    				params.putString("limit", Integer.toString(limit));
    				params.putString("offset", Integer.toString(start));
    				params.putString("fields", "id,images");
    				currentCount = 0;
    				try {
    					com.facebook.GraphRequest albumRequest = new com.facebook.GraphRequest(
    							com.facebook.AccessToken.getCurrentAccessToken(), 
    							getAlbumId() + "/photos", 
    							params, 
    							com.facebook.HttpMethod.GET);
    					com.facebook.GraphResponse response = albumRequest.executeAndWait();
    					
    					if(response.getError() != null) {
    						throw new Exception(response.getError().getErrorMessage());
    					}
    					
    					JSONArray photos = response.getJSONObject().getJSONArray("data");
    					
    					for (int i = 0; i < photos.length() && !isInterrupted(); i++) {
    						try {
    							JSONObject photoObj = photos.getJSONObject(i);
    							long photoId = photoObj.getLong("id");
    							JSONArray images = photoObj.getJSONArray("images");
    							
    							String url = null;
    							String thumbUrl = null;
    							int maxHeight = 0;
    							int maxWidth = 0;
    							int minHeight = Integer.MAX_VALUE;
    							int minWidth = Integer.MAX_VALUE;
    							
    							// Keeps the source of any image larger than the best so far in
    							// either dimension as the full URL, and of any image smaller in
    							// either dimension as the thumbnail. For example, 960x720 followed
    							// by 130x97 gives the first as url and the second as thumbUrl. A
    							// photo with one image uses it for both.
    							for (int j = 0; j < images.length(); j++) {
    								JSONObject image = images.getJSONObject(j);
    								int height = image.getInt("height");
    								int width = image.getInt("width");
    								
    								if (height > maxHeight || width > maxWidth) {
    									url = image.getString("source");
    									maxHeight = height;
    									maxWidth = width;
    								}
    								
    								if (height < minHeight || width < minWidth) {
    									thumbUrl = image.getString("source");
    									minHeight = height;
    									minWidth = width;
    								}
    							}
    							
    							// Counted before the null check, so a photo that gets this far
    							// without a usable source still advances the offset rather than
    							// being requested again.
    							currentCount++;
    							if(url == null || thumbUrl == null) {
    								throw new Exception("source is null");
    							}
    							postPhoto(new PhotoItem(photoId, url, thumbUrl));
    						} catch(Exception ex) {
    							CrashReporter.reportException(ex);
    							ex.printStackTrace();
    						}
    					}
    				} catch(final Exception ex) {
    					ex.printStackTrace();
    					activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.showErrorText(ex.getMessage());
							}
						});
    				}
    				
    				// An empty page ends loading even when fewer than totalCount photos have
    				// arrived, so the loop can't repeat forever when the album holds fewer photos
    				// than expected.
    				if (currentCount == 0) {
    					break;
    				}
    				
    				sum += currentCount;
				} 
				// The reload button, disabled at the start of loadPhotos, is re-enabled however
				// loading ends.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadButton.setEnabled(true);
					}
				});
			}
		};
		ownLoadThread = loadThread;
		loadThread.start();
	}
    
    private void postPhoto(PhotoItem  photo) {
    	// Photos are produced on the loader thread, and they reach the adapter only through this
    	// handler, on the thread that created it.
    	Message msg = photoHandler.obtainMessage();
		msg.what = 111;
		msg.obj = photo;
    	photoHandler.sendMessage(msg);
    }
        
    /**
     * Built without an explicit looper, so it is bound to the looper of the thread that constructs
     * the fragment.
     */
    private Handler photoHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if (msg.what == 111 && adapter != null) {
    			PhotoItem photo = (PhotoItem) msg.obj;
    			adapter.addItem(photo);
    			adapter.notifyDataSetChanged();
    		}
    	}
    };
    
    private void setupGrid() {
        gridView = (GridView) rootView.findViewById(R.id.images);

        // Columns are 95 units wide scaled by screen density, with as many as fit.
        gridView.setColumnWidth((int) (95 * AppEnvironment.density));
        gridView.setNumColumns(GridView.AUTO_FIT);

        gridView.setClipToPadding(false);
        
        gridView.setOnItemClickListener(new PhotoItemClickListener());

        adapter = new PhotoGridAdapter(getActivity());
        gridView.setAdapter(adapter);
    }
    
    private void showProgress(final int done, final int total) {
    	activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Integer percent, e.g. 5 of 12 gives 41. The bar and text appear while below
					// 100 and hide at exactly 100. With total 0 the division throws, and the catch
					// reports it.
					int percent = done * 100 / total;
					if (percent < 100) {
						if(progressBar.getVisibility() == View.GONE) {
							progressBar.setVisibility(View.VISIBLE);
							loadingText.setVisibility(View.VISIBLE);
						}
					}
					progressBar.setProgress(percent);
					loadingText.setText(String.format(activity.getResources().getString(
							R.string.label_fb_images_loading), done, total));
					if (percent == 100) {
						progressBar.setVisibility(View.GONE);
						loadingText.setVisibility(View.GONE);
					}
					progressBar.invalidate();
					loadingText.invalidate();
				} catch (Exception e) {
                    CrashReporter.reportException(e);
                    e.printStackTrace();
				}
			}
		});
	}
    
    /**
     * albumId is unboxed when stored, so it must not be null.
     */
    public static FacebookAlbumFragment newInstance(String dir, Long albumId, boolean isTablet, int count) {
    	FacebookAlbumFragment list = new FacebookAlbumFragment();

        Bundle args = new Bundle();
        args.putLong("albumId", albumId);
        args.putString("type", dir);
        args.putBoolean("is_tablet", isTablet);
        args.putInt("count", count);
        list.setArguments(args);

        return list;
    }
   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        // activity and totalCount are set before loadPhotos, which reads both from the loader
        // thread.
        activity = (ActivityBase) getActivity();
        
        totalCount = getArguments().getInt("count");
        
        rootView = inflater.inflate(
        		R.layout.fragment_details_fb_albums_details, 
		        null);
        
        rootView.findViewById(R.id.progress_bar_fb);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        loadingText = (TextView) rootView.findViewById(R.id.text_fb_loading);
        reloadButton = (Button) rootView.findViewById(R.id.button_reload);
        
        reloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The grid gets a fresh adapter before reloading; loadPhotos interrupts the
					// previous loader itself.
					adapter.clear();
					adapter = new PhotoGridAdapter(getActivity());
		            gridView.setAdapter(adapter);
					gridView.invalidateViews();
		            updateToolbar(getResources().getConfiguration().orientation);
					loadPhotos();
				} catch(Exception ex) {
					CrashReporter.reportException(ex);
					ex.printStackTrace();
				}
			}
		});
        reloadButton.setEnabled(true);
        
        // The adapter must exist before loadPhotos, because photos are posted to it as soon as the
        // loader runs.
        setupGrid();

        loadPhotos();
        
        rootView.findViewById(R.id.button_print_v).setOnClickListener(printClickListener);
        rootView.findViewById(R.id.button_print_h).setOnClickListener(printClickListener);
        rootView.findViewById(R.id.button_mark_all_v).setOnClickListener(markAllClickListener);
        rootView.findViewById(R.id.button_mark_all_h).setOnClickListener(markAllClickListener);
        
        // updateToolbar reads tabletMode, so it is set first. updateMarkedCount then resets the
        // visible mark-all button's listener according to the current count.
        tabletMode = isTablet();
        
        updateToolbar(getResources().getConfiguration().orientation);
        
        return rootView;
    }
}
