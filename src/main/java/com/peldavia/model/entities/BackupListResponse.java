package com.peldavia.model.entities;

import java.util.ArrayList;

/**
 * JSON answer of configbackup.php?action=list: {"list":[{"id":..,"name":..,"date":..,"progress":..},..]}.
 */
public class BackupListResponse {
    private ArrayList<Backup> list;

    public ArrayList<Backup> getList() {
        return list;
    }
}
