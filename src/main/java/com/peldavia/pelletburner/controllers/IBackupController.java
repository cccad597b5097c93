/*
 * Operations on cloud backups, implemented by BackupController with blocking HTTP calls: list,
 * push by id, delete, rename, and request a new backup.
 */
package com.peldavia.pelletburner.controllers;

import com.peldavia.model.entities.Backup;

import java.io.IOException;
import java.util.ArrayList;

public interface IBackupController {
    ArrayList<Backup> list() throws Exception;
    BackupController.BackupResponse push(int id) throws Exception;
    boolean delete(int id) throws IOException;
    BackupController.BackupResponse rename(Backup backup) throws IOException;
    BackupController.BackupResponse backup() throws IOException;
}
