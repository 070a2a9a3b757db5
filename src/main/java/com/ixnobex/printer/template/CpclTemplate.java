/*
 * Lays out one rotated label per JSON record and sends each label to the printer through IPrint.
 * print parses the data string as an array and queues one job per element on a single background
 * thread, so labels go out one at a time in array order and the caller returns at once. Each job
 * opens a page with start and pageHeight, places text fields and a box at positions derived from
 * the paper size, cuts, then hands the caller's callback to IPrint.print. A parse error, or any
 * exception inside a job, is reported through failed.
 */
package com.ixnobex.printer.template;

import android.annotation.SuppressLint;

import com.ixnobex.printer.print.IPrint;
import com.ixnobex.printer.print.callback.IPrintCallback;
import com.ixnobex.printer.print.model.PagerSize;
import com.ixnobex.printer.print.model.PrintRotate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpclTemplate extends BaseTemplate {

    /**
     * One worker thread per template, so queued labels run one after another on the shared IPrint.
     */
    private final ExecutorService executorService;

    public CpclTemplate(IPrint iPrint) {
        super(iPrint);
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void print(PagerSize pagerSize, String data, final IPrintCallback callback) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            int length = jsonArray.length();
            for (int i=0;i<length;i++) {
                // A non-object element gives null here, which makes that job throw when it reads a
                // field, so that label is reported as failed.
                final JSONObject jsonObject = jsonArray.optJSONObject(i);
                // Every job gets the same callback, so it can be reached once per label.
                executorService.submit(() -> realPrint(pagerSize,jsonObject,callback));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.failed("打印异常");
        }
    }

    private void realPrint(PagerSize pagerSize, final JSONObject dataJson, final IPrintCallback callback) {
        try {
            iPrint.start();

            // Paper size is scaled by 8, e.g. width 60 and height 40 give 480 by 320.
            int labelWidth = pagerSize.getWidth()*8;
            int labelHeight = pagerSize.getHeight()*8;

            int startX = 80;
            int startY = 80;

            // With width 480 the name column sits at centerX - startX = 160, the order date at 480
            // - 80 - 96 = 304 and the print date at 400.
            int centerX = labelWidth / 2;

            iPrint.pageHeight(labelHeight);

            //货架编码
            iPrint.printText(dataJson.optString("shelfCode"),PrintRotate.ROTATE_90,7,startX,labelHeight-startY);

            // The scale is raised only around the name and set back to 0 right after, so the later
            // fields are issued at scale 0.
            iPrint.setScale(6);
            //品名
            iPrint.printText(dataJson.optString("name"), PrintRotate.ROTATE_90,7,centerX-startX,labelHeight-startY);
            iPrint.setScale(0);

            //订单日期
            iPrint.printText(dataJson.optString("orderDate"),PrintRotate.ROTATE_90,7,labelWidth-startX-96,labelHeight-startY);

            //打印日期
            @SuppressLint("SimpleDateFormat") String time = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date());
            // The time comes from the clock when this job runs, not when print was called.
            iPrint.printText(String.format("打印日期:%s",time),PrintRotate.ROTATE_90,0,labelWidth-startX,labelHeight-startY);

            //矩形框
            iPrint.printBox(80,80,400,500,3);

            //订单编码(框里边)
            iPrint.printText(dataJson.optString("code"), PrintRotate.ROTATE_90,7,labelWidth-startX-96,500);

            //订单号
            iPrint.printText(String.format("订单号:%s",dataJson.optString("orderNo")),PrintRotate.ROTATE_90,0,labelWidth-startX,500);

            //切纸
            iPrint.cutting();

            // The callback goes to IPrint.print; this method reports failure itself only when an
            // exception is thrown before or during that call.
            iPrint.print(callback);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.failed("打印异常");
            }
        }
    }
}
