/*
 * Exposes the wheel view to React Native as "TTWheelListView", mapping each JS prop onto a setter
 * of the view. Image props are read as file paths, decoded into bitmaps and set as the background
 * or the selected-row drawable. It also registers "onSelected" as a bubbling event so the view's
 * selection reports reach JavaScript.
 */
package com.renrovex.react;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class WheelListViewManager extends SimpleViewManager<TTWheelListView> {

    /**
     * Kept from view creation and used for Resources when image props build drawables.
     */
    private ThemedReactContext ctx;

    @Override
    protected TTWheelListView createViewInstance(ThemedReactContext reactContext) {
        ctx = reactContext;
        return new TTWheelListView(reactContext);
    }

    // 数据源
    @ReactProp(name = "data", customType = "Array")
    public void setItems(TTWheelListView view, ReadableArray arr){
        view.setItems(arr);
    }

    // cell 高度
    @ReactProp(name = "cellHeight", customType = "Number")
    public void setCellHeight(TTWheelListView view, int height){
        view.setItemHeight(height);
    }

    // 分割线颜色
    @ReactProp(name = "separatorColor", customType = "Color")
    public void setSeparatorColor(TTWheelListView view, Integer color){
        view.setSpliteLineColor(color);
    }

    // 背景图
    @ReactProp(name = "bgImage", customType = "string")
    public  void setBgImage(TTWheelListView view, String bgImage){
        // A path that can't be decoded yields null, and the current background is kept.
        Bitmap bitmap = BitmapFactory.decodeFile(bgImage);
        if(bitmap!= null) {
          view.setBackground(new BitmapDrawable(ctx.getResources(), bitmap));
        }
    }

    // 选中的背景图
    @ReactProp(name = "selectedbgImage", customType = "string")
    public  void setSelectedbgImage(TTWheelListView view, String bgImage){
        // Replaces the drawable painted behind the centre row; an undecodable path leaves it
        // unchanged.
        Bitmap bitmap = BitmapFactory.decodeFile(bgImage);
        if(bitmap!= null) {
          view.setForeground(new BitmapDrawable(ctx.getResources(), bitmap));
        }
    }

    // 背景颜色
    @ReactProp(name = "bgColor", customType = "Color")
    public void setBgColor(TTWheelListView view, Integer color){
        view.setBgColor(color);
    }

    // 选中的背景颜色
    @ReactProp(name = "selectedBgColor", customType = "Color")
    public void setSelectedBgColor(TTWheelListView view, Integer color){
        view.setSelectedBgColor(color);
    }

    // 默认索引
    @ReactProp(name = "defaultFocus", customType = "Number")
    public void setDefaultFocus(TTWheelListView view, int index){
        view.setDefaultFocus(index);
    }

    // 是否循环滚动
    @ReactProp(name = "isCycle", customType = "bool")
    public void setIsCycle(TTWheelListView view, boolean isCycle){
        view.setIsCycle(isCycle);
    }

    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Maps the native "onSelected" event to the JS prop of the same name in the bubbling
        // phase.
        return MapBuilder.<String, Object>builder()
                .put("onSelected",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onSelected")))
                .build();
    }

    @Override
    public String getName() {
        return "TTWheelListView";
    }
}
