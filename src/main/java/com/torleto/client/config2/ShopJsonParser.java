/*
 * Parses wallet balances, purchasable goods, the VIP grade list and order results into asset
 * models. parseGoodsListResult unwraps "result" and hands it to parseGoodsList. That method first
 * updates the caller's BatchSettings from "adInfo" as a side effect, then keeps only the goods
 * that parseGoods accepts.
 */
package com.torleto.client.config2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.model.BatchSettings;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.asset.GoodsItem;
import com.torleto.client.model.asset.Notice;
import com.torleto.client.model.asset.NoticeList;
import com.torleto.client.model.asset.RecordInfo;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ShopJsonParser {
    /**
     * Returns null for null input. Missing amounts default to 0 and status defaults to 1.
     */
    public static AmountInfo parseWallet(JSONObject info) {
        if (info == null) {
            return null;
        }
        AmountInfo wallet = new AmountInfo();
        wallet.status = JsonUtils.getIntegerOr(info, "status", 1);
        wallet.goldBean = JsonUtils.getDoubleOr(info, "goldBean", 0);
        wallet.frozenGoldBean = JsonUtils.getDoubleOr(info, "frozenGoldBean", 0);
        wallet.money = JsonUtils.getDoubleOr(info, "money", 0);
        wallet.profitValue = JsonUtils.getDoubleOr(info, "profitValue", 0);
        wallet.frozenProfitMoney = JsonUtils.getDoubleOr(info, "frozenProfitMoney", 0);
        wallet.taxProfitMoney = JsonUtils.getDoubleOr(info, "taxProfitMoney", 0);
        wallet.goldValue = JsonUtils.getIntegerOr(info, "goldValue", 0);
        wallet.goldBeanExpire = JsonUtils.getLongOr(info, "goldBeanExpire", 0L);
        wallet.profitMoneyExpire = JsonUtils.getLongOr(info, "profitMoneyExpire", 0L);
        wallet.increases = JsonUtils.getDoubleOr(info, "increases", 0);
        return wallet;
    }

    /**
     * Returns null when there is no "result" object. Otherwise the result is whatever
     * parseGoodsList returns.
     */
    public static ArrayList<GoodsItem> parseGoodsListResult(JSONObject result, BatchSettings item, boolean checkGoldValue) {
        result = JsonUtils.getJsonObject(result, "result");
        if (result != null) {
            return parseGoodsList(result, item, checkGoldValue);
        }
        return null;
    }

    public static ArrayList<GoodsItem> parseGoodsList(JSONObject result, BatchSettings item, boolean checkGoldValue) {
        JSONObject jo = JsonUtils.getJsonObject(result, "adInfo");
        // BatchSettings is changed only when "adInfo" has status 1. It then stays enabled only if
        // batchSize, read from "height" with a default of 50, is positive and the url is
        // non-empty. For example, status 1 with an empty url leaves it disabled. In every other
        // case the caller's settings are left as they were.
        if (1 == JsonUtils.getIntegerOr(jo, "status", 0)) {
            item.enabled = true;
            item.endpoint = JsonUtils.getString(jo, "url");
            item.batchSize = JsonUtils.getIntegerOr(jo, "height", 50);
            if (item.batchSize > 0 && !StringUtils.isEmptySafe(item.endpoint)) {
                item.enabled = true;
            } else {
                item.enabled = false;
            }
        }
        JSONArray array = JsonUtils.getJsonArray(result, "list");
        // A missing or empty "list" yields null rather than an empty list, so callers must handle
        // null.
        if (array == null) {
            return null;
        }
        int count = array.size();
        if (count <= 0) {
            return null;
        }
        ArrayList<GoodsItem> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            jo = JsonUtils.getJsonObjectAt(array, i);
            if (jo != null) {
                GoodsItem model = parseGoods(jo);
                if (model != null) {
                    // With checkGoldValue set, only goods whose vipGrade is above 0 are kept.
                    if (checkGoldValue) {
                        if (model.vipGrade > 0) {
                            list.add(model);
                        }
                    } else {
                        list.add(model);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Rejects an item in any of four cases: an id of 0 or below, a zero or negative price while
     * nobody is logged in, "isApplePay" equal to 1, or no "payGateway" entries. salesMoney keeps
     * the price truncated to an int, so 9.9 becomes 9.
     */
    static GoodsItem parseGoods(JSONObject jo) {
        long id = JsonUtils.getLongOr(jo, "id", 0L);
        if (id <= 0) {
            return null;
        }
        double price = JsonUtils.getDoubleOr(jo, "salesMoney", 0);
        if (price <= 0 && !PlatformContext.isLoggedIn()) {
            return null;
        }
        if (1 == JsonUtils.getIntegerOr(jo, "isApplePay", 0)) {
            return null;

        }
        List<String> gateways = JsonUtils.getStringList(jo, "payGateway");
        if (gateways == null || gateways.size() <= 0) {
            return null;
        }
        GoodsItem model = new GoodsItem();
        model.id = id;
        model.picUrl = JsonUtils.getString(jo, "picUrl");
        model.shortTitle = JsonUtils.getString(jo, "shortTitle");
        model.content = JsonUtils.getString(jo, "content");
        model.bodySeo = JsonUtils.getString(jo, "bodySeo");
        model.titleSeo = JsonUtils.getString(jo, "titleSeo");
        model.picUrl = JsonUtils.getString(jo, "picUrl");
        model.vipGrade = JsonUtils.getIntegerOr(jo, "vipGrade", 0);
        model.salesMoney = (int) price;
        model.payGateways = gateways;
        model.commTags = JsonUtils.getStringList(jo, "commTag");
        final Double goldValue = JsonUtils.getDoubleOr(jo, "money", 0);
        // money is set only for a positive value, truncated to an int. Otherwise it keeps the
        // GoodsItem default.
        if (goldValue > 0) {
            model.money = goldValue.intValue();
        }
        model.background = JsonUtils.getStringOr(jo, "background", null);
        model.title = JsonUtils.getString(jo, "title");
        model.goodsId = JsonUtils.getLongOr(jo, "goodsId", 0L);
        return model;
    }

    /**
     * Returns null for a missing or empty "list". Every element is added without a validity check,
     * vipGrade defaults to 1, and isNew is true only when the value is exactly 1.
     */
    public static NoticeList parseVipGrades(JSONObject result) {
        final JSONArray array = JsonUtils.getJsonArray(result, "list");
        if (array == null) {
            return null;
        }
        if (array.size() <= 0) {
            return null;
        }
        final int count = array.size();
        NoticeList list = new NoticeList();
        list.list = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            JSONObject jo = JsonUtils.getJsonObjectAt(array, index);
            Notice model = new Notice();
            model.id = JsonUtils.getLongOr(jo, "id", 0L);
            model.title = JsonUtils.getStringOr(jo, "name", "");
            model.icoUrl = JsonUtils.getStringOr(jo, "icoUrl", "");
            model.tag = JsonUtils.getStringOr(jo, "tag", "");
            model.vipGrade = JsonUtils.getIntegerOr(jo, "vipGrade", 1);
            model.content = JsonUtils.getStringOr(jo, "desc", "");
            model.isNew = JsonUtils.getIntegerOr(jo, "isNew", 0) == 1;
            list.list.add(model);
        }
        return list;
    }

    /**
     * Always returns a RecordInfo. With null input, name and amount keep their default values.
     */
    public static RecordInfo parseOrder(JSONObject result) {
        RecordInfo order = new RecordInfo();
        if (result != null) {
            order.name = JsonUtils.getString(result, "ordid");
            order.amount = JsonUtils.getFloatOr(result, "profitValue", 0);
        }
        return order;
    }
}
