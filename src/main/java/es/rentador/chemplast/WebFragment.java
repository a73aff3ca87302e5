/*
 * Builds a WebView from the arguments that newInstance stores and keeps a reference to it so
 * goBack can walk its history. When the options menu is created, it puts the title into
 * MainActivity's action bar.
 */
package es.rentador.chemplast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the "url" argument in a WebView. With retainOnBack true, Back (through
 * MainActivity.onBackPressed) goes back in the page history first; with false it closes the
 * fragment.
 */
public class WebFragment extends Fragment {

    /**
     * Public and true by default, so the holder can change what goBack does before Back is
     * pressed.
     */
    public boolean retainOnBack = true;
    private WebView webView;
    private String title;

    /**
     * Puts the url, the javascript flag and the title into the arguments Bundle, which is restored
     * when the system re-creates the fragment.
     */
    public static WebFragment newInstance(String url, boolean javascript, String unused, String title) {
        WebFragment f = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("javascript", javascript);
        args.putString("titulo", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        title = args.getString("titulo");
        webView = (WebView) inflater.inflate(R.layout.activity_web, container, false);
        // A WebViewClient keeps link navigation inside this WebView rather than in a browser,
        // which is what gives goBack a page history.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(args.getBoolean("javascript"));
        webView.loadUrl(args.getString("url"));
        return webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the title is never set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other screens, then resets the action bar to standard mode with
        // this page's title.
        menu.clear();
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * Goes one page back when retainOnBack allows it and there is history; false lets Back close.
     */
    boolean goBack() {
        // webView is assigned in onCreateView, so this needs the view to exist.
        if (retainOnBack && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
