/*
 * List fragment that shows search series. setData stores the list and refills the adapter at once
 * if the fragment is attached; otherwise onActivityCreated fills it later from the stored data.
 * fillListView turns each series into a string map and binds four of its keys to row views through
 * PodlistAdapter, and null data gives an empty list.
 */
package com.melrolin.subscribe.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.melrolin.R;
import com.melrolin.adapters.PodlistAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragmentPodlist extends ListFragment {

    private Context mContext;
    private ArrayList<SearchSeries> mData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_podlist, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
        fillListView(mData);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept for building adapters in later refills.
        mContext = getActivity().getApplicationContext();
    }

    public void setData(ArrayList<SearchSeries> data){
        this.mData = data;
        // Before attachment the data is only stored; onActivityCreated shows it.
        if(isAdded()){
            fillListView(mData);
        }
    }

    private void fillListView(ArrayList<SearchSeries> dataToUse){
        List<Map<String, String>> fillMaps = new ArrayList<>();
        if (dataToUse != null) {
            for (SearchSeries series : dataToUse) {
                Map<String, String> tmpItemMap = new HashMap<>();
                tmpItemMap.put("url", series.url);
                tmpItemMap.put("title", series.title);
                tmpItemMap.put("description", series.description);
                tmpItemMap.put("image_url", series.imageUrl);
                tmpItemMap.put("info", series.info);
                fillMaps.add(tmpItemMap);
            }
        }

        // Paired by index: title to textView2, description to textView1, image_url to imageView1,
        // url to button1.
        String[] from = { "title", "description", "image_url", "url" };
        int[] to = { R.id.textView2, R.id.textView1, R.id.imageView1, R.id.button1 };
        PodlistAdapter adapter = new PodlistAdapter(mContext, fillMaps, R.layout.listitem_podlist, from, to);

        // Each call installs a new adapter in place of the previous one.
        setListAdapter(adapter);
    }
}
