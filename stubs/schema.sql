-- Stand-in for the content database's tables that the tools read (database ttv).
-- Titles in status 5 are deleted ones.
create table if not exists pmm_content_class (
    id numeric primary key,
    name varchar(255) not null
);

create table if not exists pmm_title (
    id_ bigint primary key,
    name varchar(255),
    titlestatusid int,
    updatedate timestamp,
    content_class_id bigint references pmm_content_class (id)
);
