package cn.raltalin.skp.sdk.model;

/**
 * 分组类对象(如项目)的基类
 */
public class ModelGroup extends BasicModel {

    public ModelGroup() {

    }
}
