package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.PlainDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform: a form opened by name in an operation status, over a new record
 * of that form; it remembers the controls' visibility and keeps a page cache.
 */
public class PlainFormView implements IFormView {

    private final IDataModel model;
    private final FormShowParameter showParameter;
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };

    public PlainFormView(String formId, OperationStatus status) {
        this.model = new PlainDataModel(BusinessDataServiceHelper.newDynamicObject(formId));
        this.showParameter = new FormShowParameter(status);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }
}
