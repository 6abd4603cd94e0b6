/*
 * Holds navigation bar entries in three optional lists, left, middle and right, and offers two
 * views over them: a flat list of image references for caching and a total entry count. Both views
 * treat a null list as empty, and image collection walks the lists in left, middle, right order.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PSConfigNavigationBarItems implements Serializable {

    public List<PSConfigItem> left;
    public List<PSConfigItem> middle;
    public List<PSConfigItem> right;

    public PSConfigNavigationBarItems() { }

    /**
     * Collects each entry's images in list order, left then middle then right, and keeps
     * duplicates. A null list is skipped, but a null element inside a list throws on
     * item.getCachableImages. The catch then turns the whole call's result into null.
     */
    public ArrayList<String> getCachableImages(){

        try {
            ArrayList<String> returnValue = new ArrayList<String>();

            List<PSConfigItem> items = getLeft();
            if(items != null){
                for (PSConfigItem item : items) {
                    ArrayList<String> cachable = item.getCachableImages();
                    if(cachable != null){
                        returnValue.addAll(cachable);
                    }
                }
            }

            items = getMiddle();
            if(items != null){
                for (PSConfigItem item : items) {
                    ArrayList<String> cachable = item.getCachableImages();
                    if(cachable != null){
                        returnValue.addAll(cachable);
                    }
                }
            }

            items = getRight();
            if(items != null){
                for (PSConfigItem item : items) {
                    ArrayList<String> cachable = item.getCachableImages();
                    if(cachable != null){
                        returnValue.addAll(cachable);
                    }
                }
            }

            returnValue.trimToSize();
            return returnValue;
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sums the sizes of the non-null lists and counts null elements too. For example, left with 2
     * entries, middle null and right with 1 entry gives 3.
     */
    public int getItemCount(){
        int itemCount = 0;
        if(left != null) itemCount += left.size();
        if(middle != null) itemCount += middle.size();
        if(right != null) itemCount += right.size();

        return itemCount;
    }

    public List<PSConfigItem> getLeft() {
        return left;
    }

    public List<PSConfigItem> getMiddle() {
        return middle;
    }

    public List<PSConfigItem> getRight() {
        return right;
    }

    public void setLeft(List<PSConfigItem> left) {
        this.left = left;
    }

    public void setMiddle(List<PSConfigItem> middle) {
        this.middle = middle;
    }

    public void setRight(List<PSConfigItem> right) {
        this.right = right;
    }
}
