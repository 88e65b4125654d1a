/*
 * Reads the caller's DimMemF7Bean from the JSON stored under PARAM_CLICK_KEY and finds that
 * dimension in the cached model. It then opens a multi-select member list for the dimension. The
 * close callback comes from createCloseCallBack and is given the caller's parameters and the
 * dimension's member tree model.
 */
package kd.epm.epbs.formplugin.common.reportform;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.bean.DimMemF7Bean;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;

/**
 * The smallest cross-app member picker page: it opens the member list picker of the dimension the caller's
 * parameter names.
 */
public class TestSkipAppClickPlugin extends AbstractSkipAppClickPlugin {
    @Override
    protected void openF7(Map<String, Object> param) {
        DimMemF7Bean bean = JSON.parseObject((String) param.get(SkipAppF7ClickHelper.PARAM_CLICK_KEY), DimMemF7Bean.class);
        Dimension dim = ModelCacheHelper.get(bean.getModelId()).getDimensionList().stream()
                .filter(d -> d.getNumber().equals(bean.getDimNumber())).findFirst().get();
        MemberF7Parameter parameter = new MemberF7Parameter();
        parameter.setModelId(bean.getModelId());
        parameter.setDimensionId(dim.getId());
        parameter.setMultiSelect(true);
        NewF7Utils.openF7(getView(), parameter, createCloseCallBack(param, dim.getMemberTreemodel()));
    }
}
