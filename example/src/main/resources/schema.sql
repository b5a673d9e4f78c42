create table if not exists code_sequence (id int primary key, code bigint not null, last_update timestamp not null);
merge into code_sequence key (id) values (1, 1000, current_timestamp);
