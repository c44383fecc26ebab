package com.sysavio.watchpoint.pmm.entities;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Stand-in for the content platform's title entity, mapped on table pmm_title.
 */
@Entity
@Table(name = "pmm_title")
@NamedQueries({
    @NamedQuery(name = "Title.CountAllIDs",
        query = "select cast(count(t.id) as integer) from Title t where t.updateDate >= :modifiedSince and t.id >= :lowestId"),
    @NamedQuery(name = "Title.GetAllIDsInOrder",
        query = "select t.id from Title t where t.updateDate >= :modifiedSince order by t.id")
})
public class Title {
    @Id
    @Column(name = "id_")
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "titlestatusid")
    private Integer titleStatusId;

    @Column(name = "updatedate")
    private Date updateDate;

    @Column(name = "content_class_id")
    private Long contentClassId;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getTitleStatusId() {
        return titleStatusId;
    }

    public Date getUpdateDate() {
        return updateDate;
    }
}
