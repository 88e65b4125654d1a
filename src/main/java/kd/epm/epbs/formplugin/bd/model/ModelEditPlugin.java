/*
 * Form plugin for the model edit page. Before a save it checks a new model's show number, stamps
 * creator, modifier, times and app id, and draws an id from the epbs_model sequence when the
 * record has none. After a save it clears the model key cache and creates the model admin from the
 * reloaded record. Private helpers back up the OLAP cubes of a model to temp files when its data
 * source moves to another server address or port, and restore them later. Cube names and file
 * names pass between the two through the page cache as index-matched lists, and each batch runs on
 * the shared pool, joined by a CountDownLatch.
 */
package kd.epm.epbs.formplugin.bd.model;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.model.ModelServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

public class ModelEditPlugin extends AbstractBasePlugIn implements IMetaDataEntity {

    /**
     * Page cache key set to "addNew" in beforeDoOperation when a new model is saved.
     */
    public static final String TYPE_CACHE = "type_cache";

    private static final String OLAP_BACKUP_SUFFIX = "backup";
    /**
     * Page cache keys for the backed-up cube names and their temp file names; entry i of one list
     * belongs to entry i of the other.
     */
    private static final String CACHE_EXITCUBE="cache_exitcube";
    private static final String CACHE_EXITCUBE_FILENAME="cache_exitcube_filename";

    private static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, ModelEditPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Marking the data unchanged after forcing isconsolidation to true keeps this default from
        // counting as a user edit.
        this.getModel().setValue("isconsolidation", true);
        this.getModel().setDataChanged(false);
    }

    // 编辑状态下数据库名称不允许修改
    @Override
    public void afterLoadData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(status.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(false, "shownumber");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate)args.getSource()).getType();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if("save".equals(opType)) {
            IDataModel dataModel = this.getModel();
            String shownumber = (String) dataModel.getValue("shownumber");

            // The show number is validated only for new records; a non-null message from
            // checkShowNumber cancels the save and is shown as a tip.
            if(status.equals(OperationStatus.ADDNEW)) {
                String msg = ModelServiceHelper.checkShowNumber(shownumber);
                if (msg != null) {
                    args.setCancel(true);
                    this.getView().showTipNotification(msg);
                    return;
                }
            }
            // New records get creator and modifier set to the current user plus the app id the
            // form was opened from; edits only refresh the modifier fields.
            if(status.equals(OperationStatus.ADDNEW)) {
                this.getPageCache().put("type_cache", "addNew");
                this.getView().getModel().setValue("creator",
                        Long.parseLong(RequestContext.get().getUserId()));
                this.getView().getModel().setValue("createtime", TimeServiceHelper.now());
                this.getView().getModel().setValue("modifier",
                        Long.parseLong(RequestContext.get().getUserId()));
                this.getView().getModel().setValue("modifytime", TimeServiceHelper.now());
                this.getView().getModel().setValue("srcappnum", this.getView().getFormShowParameter().getAppId());
            } else {
                this.getView().getModel().setValue("modifier",
                        Long.parseLong(RequestContext.get().getUserId()));
                this.getView().getModel().setValue("modifytime", TimeServiceHelper.now());
            }

            // 创建模型，生成id
            Object id = this.getModel().getValue("id");
            // An id of 0 marks a record that has no id yet; one id is drawn from the epbs_model
            // sequence and set on the model before the save runs, so afterDoOperation can read it
            // back.
            if("0".equals(id.toString())) {
                id = DBServiceHelper.genLongIds("epbs_model", 1)[0];
                this.getModel().setValue("id", id);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess()
                && e.getOperationResult().isSuccess();
        // Runs only for a Save that passed validation and succeeded. The model key cache is cleared first, then
        // the saved record is reloaded to create the admin.
        if (e.getSource() instanceof Save && issuccess) {
            Long modelId = (Long) this.getModel().getValue("id");

            // 清除系统模型key缓存
            EpbsModelCacheHelper.invalidateModelKeyById(modelId);

            //创建管理员并授权
            ModelPermHelper.createModelAdmin(
                    BusinessDataServiceHelper.loadSingle(modelId, "epbs_model")
            );
        }

    }


    private void restoreCubeFromFile(Long modelId) {
        // Both lists come from the page cache written by backupCubeByModel; a missing key yields
        // an empty list, so nothing is restored.
        List<String> exitCube = getSelectedIdsFromCache(this.getPageCache(),CACHE_EXITCUBE);
        if(CollectionUtils.isNotEmpty(exitCube)){
            List<String> exitCubeFileName = getSelectedIdsFromCache(this.getPageCache(),CACHE_EXITCUBE_FILENAME);

            if(exitCube.size() > 0) {
                // The latch counts one per cube; each is released either in the task's finally or
                // at once when no backup file exists, so await returns only after every cube has
                // been handled.
                CountDownLatch latch = new CountDownLatch(exitCube.size());
                for(int i=0;i< exitCube.size();i++){
                    String cube = exitCube.get(i);
                    File tempDirectory = FileUtils.getTempDirectory();
                    File olapDataFile = new File(tempDirectory, exitCubeFileName.get(i));
                    if(olapDataFile.exists()){
                        DataConnectCacheUtil.clearDataSourceCache(cube);
                        EpbsThreadPools.commonExecute(() -> {
                            try {
                                long start = System.currentTimeMillis();
                                // 恢复cube
                                OlapServiceHelper.restoreCubeFromFile(cube, modelId, olapDataFile, true);

                            }catch (Exception ex){
                                // A failed restore is only logged; the other cubes continue and
                                // the caller is not told.
                                logger.error("olap_restore_failed: " + ex.getMessage(), ex);
                            } finally {
                                latch.countDown();
                                // The temp backup file is deleted whether or not the restore
                                // succeeded.
                                if(olapDataFile != null && olapDataFile.exists()) {
                                    try {
                                        FileUtils.forceDelete(olapDataFile);
                                    } catch (IOException ex) {
                                        logger.error(ex.getMessage(), ex);
                                    }
                                }
                            }
                        });
                    } else {
                        // 没有备份文件的cube无需等待
                        latch.countDown();
                    }
                }
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                    logger.error(ex);
                    // Interruption while waiting is logged and rethrown as a KDBizException
                    // carrying a system error code.
                    throw new KDBizException(ex, ErrorCodeUtils.getSystemErrorCode(ex.getMessage()));
                }
            }
        }
    }

    private void backupCubeByModel(long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // Each early return skips the backup: no cached model, no model bean, no data source on
        // the form, or a data source row that cannot be found.
        if(modelCache == null) {
            return;
        }
        BaseModelBean model = modelCache.getModel();
        if(model == null) {
            return;
        }
        String showNumber = model.getShowNumber();
        // 保存的时候
        long dataSource = model.getDataSource();
        // 编辑页面最新数据
        DynamicObject dynamicObject = (DynamicObject)this.getView().getModel().getValue("datasource");
        if(dynamicObject == null) {
            return;
        }
        long dataSourceId = dynamicObject.getLong("id");
        QFilter filter = new QFilter("id", "=", dataSourceId);
        DynamicObject dataSourceData = QueryServiceHelper.queryOne("epbs_datasource", "serveraddress,port", filter.toArray());
        if(dataSourceData == null) {
            return;
        }

        String newServeraddress = dataSourceData.getString("serveraddress");
        String newPort = dataSourceData.getString("port");
        // 没有改就不备份
        if(dataSource != dataSourceId) {
            filter = new QFilter("id", "=", dataSource);
            dataSourceData = QueryServiceHelper.queryOne("epbs_datasource", "serveraddress,port", filter.toArray());
            if(dataSourceData == null) {
                return;
            }
            String serveraddress = dataSourceData.getString("serveraddress");
            String port = dataSourceData.getString("port");
            // 任意一个改了就认为是改了
            if(newServeraddress.equals(serveraddress) && newPort.equals(port)) {
                return;
            }
        } else {
            return;
        }

        Map<Long, BizModelBean> bizModelMap = modelCache.getBizModelMap();
        if(bizModelMap == null || bizModelMap.size() <= 0) {
            return;
        }

        // Both lists are sized to the number of biz models, an upper bound since only multi-model
        // entries with existing cubes are added.
        List<String> exitCube = Lists.newArrayListWithExpectedSize(bizModelMap.size());
        List<String> exitCubeFileName = Lists.newArrayListWithExpectedSize(bizModelMap.size());
        addExitCube(bizModelMap, modelId, exitCube, exitCubeFileName, showNumber);

        backupCube(exitCube, exitCubeFileName, modelId, showNumber);

        // cacheSelect removes the key when a list is empty, so a later restore does not pick up
        // lists from an earlier backup.
        cacheSelect(this.getPageCache(),exitCube,CACHE_EXITCUBE);
        cacheSelect(this.getPageCache(),exitCubeFileName,CACHE_EXITCUBE_FILENAME);
    }

    private void cacheSelect(@NotNull IPageCache pageCache,List<String> selectDatas,String cacheName){
        if(selectDatas != null && !selectDatas.isEmpty()){
            // Stored as JSON, gzip-compressed, then serialized to Base64; getSelectedIdsFromCache
            // undoes these steps in reverse order.
            pageCache.put(cacheName, SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selectDatas))));
        }else {
            pageCache.remove(cacheName);
        }
    }

    private List<String> getSelectedIdsFromCache(@NotNull IPageCache pageCache,String cacheName) {
        String _cacheStr = pageCache.get(cacheName);
        List<String> selectDatas;
        // A missing or empty entry yields a new empty list rather than null.
        if (StringUtils.isNotEmpty(_cacheStr)) {
            _cacheStr = GZIPUtils.uncompressToString((byte[])SerializationUtils.deSerializeFromBase64(_cacheStr));
            selectDatas = (List)JSON.parseObject(_cacheStr, List.class);
        } else {
            selectDatas = new ArrayList(1);
        }

        return selectDatas;
    }

    private void addExitCube(Map<Long, BizModelBean> bizModelMap, Long modelId, List<String> exitCube, List<String> exitCubeFileName, String modelCatalog){
        for(Map.Entry<Long, BizModelBean> bizModelBeanEntry : bizModelMap.entrySet()) {
            BizModelBean bizModelBean = bizModelBeanEntry.getValue();
            if(bizModelBean.isMultiModel()) {
                String cube = bizModelBean.getCube();
                // Only multi-model entries whose cube exists are taken, and a cube shared by
                // several biz models is added once, which keeps the name and file lists the same
                // length.
                if(OlapServiceHelper.isDirectExistCube(bizModelBean) && !exitCube.contains(cube)) {
                    exitCube.add(cube);
                    // File names take the form cube_globalId.backup, for example
                    // CUBE1_123456.backup; the global id keeps each backup file name distinct.
                    exitCubeFileName.add(String.format("%s_%s.%s", cube,
                            GlobalIdUtil.genGlobalLongId(), OLAP_BACKUP_SUFFIX));
                }
            }
        }
    }

    private void backupCube(List<String> exitCube, List<String> exitCubeFileName, Long modelId, String modelCatalog){
        if(exitCube.size() > 0) {
            // One task per cube is submitted; a failed backup is logged in the catch and the latch
            // is still counted down in finally, so an error does not leave the wait stuck.
            CountDownLatch latch = new CountDownLatch(exitCube.size());
            for (int i = 0; i < exitCube.size(); i++) {
                String cube = exitCube.get(i);
                File tempDirectory = FileUtils.getTempDirectory();
                File olapDataFile = new File(tempDirectory, exitCubeFileName.get(i));
                EpbsThreadPools.commonExecute(() -> {
                    try {
                        long start = System.currentTimeMillis();
                        //备份cube
                        OlapServiceHelper.backupCube(cube, modelId, olapDataFile, modelCatalog);
                    }catch (Exception e){
                        logger.error("olap_dump_failed: " + e.getMessage(), e);
                    }finally {
                        latch.countDown();
                    }
                });
            }
            try {
                // Waiting here ensures every backup task has finished before backupCubeByModel
                // caches the lists for a later restore.
                latch.await();
            } catch (InterruptedException e) {
                logger.error(e);
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
            }
        }
    }

}
