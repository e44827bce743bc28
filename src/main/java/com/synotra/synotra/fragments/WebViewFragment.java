/*
 * Loads the URL passed to init in a WebView that makes up the fragment's whole view.
 */
package com.synotra.synotra.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page (help, terms, privacy) in a WebView; links open in it too.
 */
public class WebViewFragment extends Fragment {

    /**
     * The argument key under which init stores the URL.
     */
    private static String URL_KEY = "URL_KEY";

    public static WebViewFragment init(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString(URL_KEY, url);
        // The URL is kept in the arguments, which the framework restores when it recreates the
        // fragment, so the page loads again after recreation.
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // With a WebViewClient set, clicked links load in this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(URL_KEY));
        return webView;
    }
}
