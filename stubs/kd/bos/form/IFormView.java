package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Stand-in for the host platform: an open form.
 */
public interface IFormView {

    IDataModel getModel();

    void setVisible(Boolean visible, String... keys);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();
}
