/*
 * Wires SearchFragment's views and clicks. bind looks up the edit text and the language view in
 * source and fails with the quoted description if either id is missing. It then attaches debounced
 * click listeners that call selectLanguage and confirmSearch. unbind clears the two fields but
 * leaves the listeners set on the views.
 */
package com.melrolin.subscribe.search;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrolin.R;

public class SearchFragment$$ViewBinder<T extends SearchFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        target.mSearchEditText = (AppCompatEditText) finder.castView((View) finder.findRequiredView(source, R.id.search_edit_text, "field 'mSearchEditText'"), R.id.search_edit_text, "field 'mSearchEditText'");
        view = (View) finder.findRequiredView(source, R.id.select_language, "field 'mSelectLanguage' and method 'selectLanguage'");
        target.mSelectLanguage = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.selectLanguage();
            }
        });
        // The confirm button gets only a click listener; no field on the target holds it.
        view = (View) finder.findRequiredView(source, R.id.search_confirm, "method 'confirmSearch'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.confirmSearch();
            }
        });
    }

    @Override public void unbind(T target) {
        target.mSearchEditText = null;
        target.mSelectLanguage = null;
    }
}
