/*
 * Shows one page of a book, or its cover, inside a fragment. newInstance stores the page, the
 * cover flag, the title and the base folder in the fragment's arguments, and onCreateView reads
 * them back to inflate either the cover layout, whose title it fills in, or the plain page layout.
 * Both views go through loadImage, which decodes the page image scaled to the shorter screen side
 * or shows a placeholder text when no path is set. The decoded bitmap stays in a field until
 * onStop or onDestroyView recycles it.
 */
package com.syreto.bookcreator.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreto.bookcreator.R;
import com.syreto.bookcreator.Utils;
import com.syreto.bookcreator.library.book.Page;

public class PageFragment extends Fragment {

    private static final String TAG = PageFragment.class.getSimpleName();

    private View createPageView(Page page, String basePath, LayoutInflater inflater,
                                ViewGroup container) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View pageView = inflater.inflate(R.layout.book_page, container, false);

        loadImage(pageView, page, basePath);

        return pageView;
    }

    private View createCoverPageView(Page page, String title, String basePath,
                                     LayoutInflater inflater, ViewGroup container) {

        View pageView = inflater.inflate(R.layout.book_cover_page, container, false);

        loadImage(pageView, page, basePath);

        // Only the cover layout has a title view, so this lookup stays out of createPageView.
        TextView titleView = (TextView) pageView.findViewById(R.id.titleTextView);
        titleView.setText(title);

        return pageView;
    }

    private void loadImage(View view, Page page, String basePath) {
        ImageView pageImageView = (ImageView) view.findViewById(R.id.bookPageImageView);
        TextView noImageTextView = (TextView) view.findViewById(R.id.noImageSetTextView);

        String imagePath = page.getImagePath();
        // A path of only spaces counts as no image, since it is trimmed before the length test.
        if (imagePath.trim().length() > 0) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // The shorter side serves as both target width and height; a 1080 by 1920 display asks
            // for 1080 by 1080.
            int size = Math.min(display.getHeight(), display.getWidth());

            // Kept in the field so the lifecycle callbacks can recycle it later.
            imageBitmap = Utils.decodeSampledBitmapFromFile(
                    basePath + "/" + page.getImagePath(), size, size);

            Log.d(TAG, "Setting new image bitmap");
            pageImageView.setImageBitmap(imageBitmap);
            pageImageView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden view's space in the layout.
            noImageTextView.setVisibility(View.INVISIBLE);
        } else {
            pageImageView.setVisibility(View.INVISIBLE);
            noImageTextView.setVisibility(View.VISIBLE);
        }
    }

    // instance variables/arguments
    private static final String BUNDLE_PAGE = "BUNDLE_PAGE";
    private static final String BUNDLE_IS_COVER = "BUNDLE_IS_COVER";
    private static final String BUNDLE_BASE_PATH = "BUNDLE_BASE_PATH";
    private static final String BUNDLE_TITLE = "BUNDLE_TITLE";

    /**
     * Owned by this fragment; set by loadImage, recycled and cleared in onStop and onDestroyView.
     */
    private Bitmap imageBitmap;

    public static PageFragment newInstance(Page page, boolean isCover, String title, String basePath) {
        Log.d(TAG, "newInstance");
        PageFragment fragment = new PageFragment();

        Bundle b = new Bundle();
        // putSerializable takes a Serializable, so Page must implement it.
        b.putSerializable(BUNDLE_PAGE, page);
        b.putBoolean(BUNDLE_IS_COVER, isCover);
        b.putString(BUNDLE_BASE_PATH, basePath);
        b.putString(BUNDLE_TITLE, title);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        // getArguments returns null for a fragment not built through newInstance, and this line
        // then fails.
        Page page = (Page) arguments.getSerializable(BUNDLE_PAGE);
        boolean isCover = arguments.getBoolean(BUNDLE_IS_COVER);
        String basePath = arguments.getString(BUNDLE_BASE_PATH);
        String title = arguments.getString(BUNDLE_TITLE);

        return isCover ?
                createCoverPageView(page, title, basePath, inflater, container) :
                createPageView(page, basePath, inflater, container);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the field after recycling lets a later onDestroyView skip the bitmap instead of
        // recycling it twice.
        if (imageBitmap != null) {
            imageBitmap.recycle();
            imageBitmap = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (imageBitmap != null) {
            imageBitmap.recycle();
            imageBitmap = null;
        }
    }
}
