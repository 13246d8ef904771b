CREATE TABLE IF NOT EXISTS configuration (
    id INTEGER PRIMARY KEY,
    aspera INTEGER,
    md5 INTEGER,
    transfer_channel INTEGER,
    upload_rate_limit INTEGER,
    download_rate_limit INTEGER,
    small_file_thread_pool_size INTEGER,
    big_file_thread_pool_size INTEGER,
    download_root TEXT,
    upload_thread_pool_size TEXT,
    upload_thread_pool_size_per_file TEXT,
    download_thread_pool_size TEXT,
    duplicate_file_name_policy TEXT,
    modified_time_policy TEXT,
    choose_download_path INTEGER,
    app_data_dir TEXT
);

CREATE TABLE IF NOT EXISTS software (
    id TEXT PRIMARY KEY,
    software_name TEXT,
    software_path TEXT,
    software_type INTEGER
);

CREATE TABLE IF NOT EXISTS upload_task (
    id TEXT PRIMARY KEY,
    user TEXT,
    name TEXT,
    farm INTEGER,
    target TEXT,
    state INTEGER,
    stage INTEGER,
    priority INTEGER DEFAULT 0,
    count INTEGER DEFAULT 0,
    total_count INTEGER DEFAULT 0,
    size INTEGER DEFAULT 0,
    total_size INTEGER DEFAULT 0,
    remark TEXT,
    create_time INTEGER,
    scan_start_time INTEGER,
    scan_end_time INTEGER,
    upload_start_time INTEGER,
    upload_end_time INTEGER
);

CREATE TABLE IF NOT EXISTS download_task (
    id TEXT PRIMARY KEY,
    job_id INTEGER,
    sub_job_id INTEGER,
    number TEXT,
    name TEXT,
    task_group_name TEXT,
    farm INTEGER,
    root TEXT,
    duplicate_file_name_policy INTEGER,
    modified_time_policy INTEGER,
    auto INTEGER,
    is_key INTEGER,
    priority INTEGER DEFAULT 0,
    state INTEGER,
    stage INTEGER,
    count INTEGER DEFAULT 0,
    total_count INTEGER DEFAULT 0,
    size INTEGER DEFAULT 0,
    total_size INTEGER DEFAULT 0,
    remark TEXT,
    create_time INTEGER,
    scan_start_time INTEGER,
    scan_end_time INTEGER,
    download_start_time INTEGER,
    download_end_time INTEGER
);

CREATE TABLE IF NOT EXISTS download_file (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    task_id TEXT,
    remote_id INTEGER,
    job_group_id INTEGER,
    job_id INTEGER,
    name TEXT,
    path TEXT,
    size INTEGER,
    type INTEGER,
    storage INTEGER,
    downloaded INTEGER,
    url TEXT,
    url_time INTEGER,
    state INTEGER,
    remark TEXT,
    create_time INTEGER
);

CREATE INDEX IF NOT EXISTS idx_download_file_task_state ON download_file (task_id, state);

CREATE TABLE IF NOT EXISTS resolve_task (
    id TEXT PRIMARY KEY,
    task_id TEXT,
    task_name TEXT,
    software_id INTEGER,
    software_name TEXT,
    software_type INTEGER,
    resource_id INTEGER,
    resource_name TEXT,
    gpu INTEGER,
    plugins TEXT,
    scene TEXT,
    order_id INTEGER,
    order_number TEXT,
    farm_id INTEGER,
    job_id INTEGER,
    group_id INTEGER,
    state INTEGER,
    stage INTEGER,
    priority INTEGER DEFAULT 0,
    resolve_msg TEXT,
    resolve_file_path TEXT,
    deleted INTEGER DEFAULT 0,
    create_time INTEGER,
    resolve_start_time INTEGER,
    resolve_end_time INTEGER
);

CREATE TABLE IF NOT EXISTS net_disk_task (
    id TEXT PRIMARY KEY,
    farm_id INTEGER,
    file_classify INTEGER,
    file_type INTEGER,
    remote_id INTEGER,
    remote_path TEXT,
    local_path TEXT,
    state INTEGER,
    stage INTEGER,
    total_count INTEGER DEFAULT 0,
    total_size INTEGER DEFAULT 0,
    remark TEXT,
    create_time INTEGER,
    scan_start_time INTEGER,
    scan_end_time INTEGER
);
