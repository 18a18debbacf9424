/*
 * Lets an editor create and save temporary measurement data and supply placeholder text.
 */
package com.syverel.dpm;

public interface MeasurementDataEditor {

    //一時保管済みデータの保存
    boolean saveData();

    //一時保管用のMeasurementDataを作成
    String createMeasureData();

    //測定待機状態のダミーテキストを取得
    String getMeasurementDummyResult();
}
