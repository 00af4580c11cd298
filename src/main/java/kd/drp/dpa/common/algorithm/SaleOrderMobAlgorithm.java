/*
 * Extends the sale order algorithm so that, after a promotion refreshes the order model, order
 * lines flagged as presents get their image field set from the item thumbnail. It gathers the
 * present item ids from the promotion entries, loads id and thumbnail for those ids in one query,
 * then writes itemimg on every itementry row marked ispresent. It also maps a source form name to
 * a one-letter source key.
 */
package kd.drp.dpa.common.algorithm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * 移动促销 - 促销赠品商品配置功能扩展
 */
public class SaleOrderMobAlgorithm extends SaleOrderAlgorithm{

	public SaleOrderMobAlgorithm(DynamicObject order, IFormView view, IPageCache cache) {
		super(order, view, cache);
	}
	
	@Override
	protected void refreshModelByPromotionOrder(PromotionOrder order, String... presentTypes) {
		// The parent refresh runs first; image filling then works on whatever itementry rows it
		// leaves.
		super.refreshModelByPromotionOrder(order, presentTypes);
		Set<Object> presentIds = new HashSet<>();
		
		for (PromotionOrderEntry poe : order.getEntries()) {
			if (poe.isIspresent()) {
				// The set collapses repeated item ids, so each item is queried once.
				presentIds.add(poe.getItemid());
			}
		}
		
		this.fillPresentItemValue(presentIds);
		
	}

	/**
	 * 赠品的展示字段赋值
	 */
	protected void fillPresentItemValue(Set<Object> itemIds) {
		DynamicObject[] items = BusinessDataServiceHelper.load(
				"mdr_item_info", "id,thumbnail", 
				new QFilter("id", "in", itemIds).toArray());
		
		Map<Object, Object> itemThumbnailMap = new HashMap<>(items.length);
		for (DynamicObject item : items) {
			itemThumbnailMap.put(item.get("id"), item.get("thumbnail"));
		}
		
		
		DynamicObjectCollection itemEntries = this.order.getDynamicObjectCollection("itementry");
		for (DynamicObject itemEntry : itemEntries) {
			if (itemEntry.getBoolean("ispresent")) {
				Object itemId = itemEntry.getDynamicObject("item").get("id");
				// A present row whose item id was not loaded gets null, because the map lookup
				// misses.
				itemEntry.set("itemimg", itemThumbnailMap.get(itemId));
			}
		}
		
	}

	@Override
	public String getSourceFromKey(String fromname) {
		String sourcefromkey = "";
		// For example, "dpa_purorder" yields "C"; any unlisted name yields the empty string.
		switch (fromname) {
			case "bbc_saleorder":
				sourcefromkey = "D";
				break;
			case "dpa_purorder":
				sourcefromkey = "C";
				break;
			default:
				break;
		}
		return sourcefromkey;
	}

}
