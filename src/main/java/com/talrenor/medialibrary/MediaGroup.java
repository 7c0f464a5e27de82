/*
 * Collects media items under one group name and can sort them in place. An item whose name matches
 * one already held is dropped.
 */
package com.talrenor.medialibrary;

import com.talrenor.model.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaGroup {
    public String name;
    public List<MediaItem> items;

    public  MediaGroup(String name){
        this.name = name;
        items = new ArrayList<>();
    }

    public void add(MediaItem item){
        // 根据item的名字判定重复
        if (!items.isEmpty()) {
            boolean found = false; // 标记是否找到重复的元素

            // 遍历集合
            for (MediaItem mediaItem : items) {
                // 检查当前元素的名字是否与item的名字相等
                if (mediaItem.getName().equals(item.getName())) {
                    found = true; // 找到重复的元素
                    break;        // 可以提前退出循环
                }
            }

            // 如果找到重复的元素，直接返回，不添加到集合中
            if (found) {
                return;
            }
        }

        items.add(item);
    }

    public void sort(Comparator<MediaItem> comparator) {
        Collections.sort(items, comparator);
    }
}
