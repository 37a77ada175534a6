/*
 * Creates, changes and removes scheduled jobs by posting JSON to the /job/create, /job/modify and
 * /job/remove paths through UserAgent. Every job is keyed for its trigger and queue item by the
 * prefix joined to the id, so the same pre and id must be passed to all three calls for them to
 * reach one job. Replies are only logged, never returned or checked.
 */
package kr.soltadex.pay.weixin.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.util.TimeUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class JobUtils {

    private static final Logger log = LogManager.getLogger(JobUtils.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    UserAgent userAgent;
    /**
     * 创建定时任务
     *
     * @param json
     */
    public void createSchedule(JSONObject json) throws Exception {
        // The same timestamp fills both created_date and modified_date.
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        String id = json.getString("id");
        String user_id = json.getString("user_id");
        String pre = json.getString("pre");
        // Despite the key name, this is a date-time string that is parsed and turned into a cron
        // expression below.
        String cron = json.getString("cron");
        String class_name = json.getString("class_name");//执行的任务类名
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("is_active", "Y");
        // The job class is always looked up in the kr.soltadex.weitaokr.task.ui package, so
        // class_name must be a simple class name.
        jsonObject.put("class_name", "kr.soltadex.weitaokr.task.ui."+class_name);
        jsonObject.put("user_id", user_id);
        jsonObject.put("creator_id", user_id);
        jsonObject.put("modifier_id", user_id);
        jsonObject.put("created_date", now);
        jsonObject.put("modified_date", now);

        // Create stores the id under "_id", while remove and edit send it under "id".
        jsonObject.put("_id", id);
        // For example pre "pay_" and id "42" give "pay_42" for both keys.
        jsonObject.put("trigger_id", pre + id);
        jsonObject.put("queue_item_id", pre + id);
        jsonObject.put("total_count", "1");

        jsonObject.put("status", "-1");
        JSONObject recurrence = new JSONObject();
        // A cron value that does not fit TimeUtils.DATETIME_FORMAT_DATE throws here, before any
        // request is sent, and the exception leaves the method.
        recurrence.put("cron", TimeUtils.getCron(TimeUtils.DATETIME_FORMAT_DATE.parse(cron)));
        recurrence.put("type", "Fixed");
        jsonObject.put("recurrence", recurrence);

        JSONObject object = userAgent.getData(jsonObject, "/job/create");
        log.info(id + "#######创建定时任务#####" + object);

    }

    /**
     * 删除定时任务
     *
     * @param id
     * @param pre
     */
    public void removeSchedule(String id, String pre) {
        // Only the keys are sent; no status or class is needed to remove a job.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("trigger_id", pre + id);
        jsonObject.put("queue_item_id", pre + id);
        JSONObject object = userAgent.getData(jsonObject, "/job/remove");
        log.info(pre +id + "#######删除定时任务#####" + object);

    }

    /**
     * 编辑定时任务
     *
     * @param id
     * @param pre
     * @param cron
     */
    public void editSchedule(String id, String pre,String cron) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("trigger_id", pre + id);
        jsonObject.put("queue_item_id", pre + id);

        JSONObject recurrence = new JSONObject();
        // As in createSchedule, the new time must be a date-time string in
        // TimeUtils.DATETIME_FORMAT_DATE, turned into a fixed cron recurrence.
        recurrence.put("cron", TimeUtils.getCron(TimeUtils.DATETIME_FORMAT_DATE.parse(cron)));
        recurrence.put("type", "Fixed");
        jsonObject.put("recurrence", recurrence);
        JSONObject object = userAgent.getData(jsonObject, "/job/modify");
        log.info(pre +id + "#######编辑定时任务#####" + object);

    }


}
