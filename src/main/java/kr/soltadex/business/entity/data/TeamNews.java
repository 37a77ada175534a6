/*
 * Plain data holder, not a mapped document; its toString prints its fields as fastjson JSON.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;

import lombok.Data;

@Data
public class TeamNews {
    private String news_type;
    private String team_id;
    private String user_id;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
